package utility;
public class Errors  {
}
