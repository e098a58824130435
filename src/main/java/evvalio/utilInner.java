package evvalio;
public class utilInner  {
}
