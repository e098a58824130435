/*
 * Declares no members; countersignerutil's static countersigning methods are reachable through
 * this name.
 */
package evvalio;
public class countersigner extends countersignerutil {
}
