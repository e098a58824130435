package evvalio;
public class GetCrl  {
}
