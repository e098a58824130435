package evvalio;
public class Vault  {
}
