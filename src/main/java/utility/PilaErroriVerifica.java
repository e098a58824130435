package utility;
public class PilaErroriVerifica  {
}
