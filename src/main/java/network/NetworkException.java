package network;

/** Onboarding failed on the network. */
public class NetworkException extends Exception {
}
