package certificateinfo;
public class CertificateParse  {
}
