package evvalio;
public class decrypter  {
}
