package evvalio;
public class encrypter  {
}
