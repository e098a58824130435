package evvalio;
public class countersignerutil  {
}
