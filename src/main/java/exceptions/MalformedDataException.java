package exceptions;
public class MalformedDataException extends Exception {
}
