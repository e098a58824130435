package exceptions;
public class FormatCheckNotAllowedException extends Exception {
}
