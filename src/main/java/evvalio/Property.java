package evvalio;
public class Property  {
}
