package certstore;
public class CertsStore extends CertsStoreUtils {
}
