package evvalio;
public class RisultatiVerificaMarca extends Risultati {
}
