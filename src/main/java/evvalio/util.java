package evvalio;
public class util  {
}
