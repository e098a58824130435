package it.finanze.logging;
public class Level {
}
