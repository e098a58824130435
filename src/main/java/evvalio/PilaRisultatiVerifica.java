package evvalio;
public class PilaRisultatiVerifica  {
}
