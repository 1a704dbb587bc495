package net.cydelia.kwaitcaller;

public final class Manifest {
    public static final class permission {
        /**
         * Must match the permission name declared in the app manifest exactly.
         */
        public static final String C2D_MESSAGE = "net.dalrolix.world.kwaitcaller.permission.C2D_MESSAGE";
    }
}
