package evvalio;
public abstract class Checks {
}
