package evvalio;
public class RSA  {
}
