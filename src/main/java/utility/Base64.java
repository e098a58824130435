package utility;
public class Base64  {
}
