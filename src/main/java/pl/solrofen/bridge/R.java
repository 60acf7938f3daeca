package pl.solrofen.bridge;

public final class R {
}
