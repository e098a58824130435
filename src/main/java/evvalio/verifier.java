package evvalio;
public class verifier extends Verifyutil {
}
