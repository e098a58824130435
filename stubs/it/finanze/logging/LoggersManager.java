package it.finanze.logging;
public class LoggersManager {
}
