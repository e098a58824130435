package evvalio;
public class GestoreCRL  {
}
