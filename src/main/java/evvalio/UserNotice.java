package evvalio;
public class UserNotice  {
}
