package batch;
public class AggiornaCertStore  {
}
