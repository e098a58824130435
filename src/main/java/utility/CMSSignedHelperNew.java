package utility;
public class CMSSignedHelperNew  {
}
