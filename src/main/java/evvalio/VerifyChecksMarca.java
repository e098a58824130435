package evvalio;
public class VerifyChecksMarca  {
}
