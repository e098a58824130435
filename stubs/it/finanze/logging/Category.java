package it.finanze.logging;
public class Category {
}
