package certstore;
public class IndexTable  {
}
