package de.dranovia.smartcards.net.idp;

/**
 * STAND-IN for the identities on the smart cards gSMC-K (C.SAK.AUT.R2048) and gSMC-KT
 * (C.SMKT.AUT.R2048), devices this machine lacks: no card is accessed, the identities are the
 * software keys of {@link MyRsaIdentity}.
 */
public final class IdpHardware {

  private IdpHardware() {
    // utility class
  }

  /**
   * Returns the stand-in for C.SAK.AUT.R2048: the SM-K test card's key.
   *
   * @return {@link MyRsaIdentity#SM_K_043__2029_12_03}
   */
  public static MyIdentity idSakAutR2048() {
    // Each call returns the same shared instance. It was built with the two-argument constructor,
    // so it signs only RSA_PKCS1_SHA256 and RSA_PKCS1_SHA384.
    return MyRsaIdentity.SM_K_043__2029_12_03;
  }

  /**
   * Returns the stand-in for C.SMKT.AUT.R2048.
   *
   * @return {@link MyRsaIdentity#MY_SERVER_RSA}
   */
  public static MyIdentity idSmktAutR2048() {
    // Each call returns the same shared instance. It offers only the two DHE CBC suites, and it is
    // the only predefined identity that signs with RSA_PSS_PSS_SHA256.
    return MyRsaIdentity.MY_SERVER_RSA;
  }
}
