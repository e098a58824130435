package evvalio;
public class CertificateUtils  {
}
