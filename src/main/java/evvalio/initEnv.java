package evvalio;
public class initEnv extends initEnvutil {
}
