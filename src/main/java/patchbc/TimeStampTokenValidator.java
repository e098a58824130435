package patchbc;
public class TimeStampTokenValidator  {
}
