package in.galravik.enthiran2;

public final class Manifest {
  public static final class permission {
        public static final String C2D_MESSAGE = "in.galravik.enthiran2.permission.C2D_MESSAGE";
  }
}
