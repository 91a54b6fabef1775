/*
 * Bundles an RSA signing identity, made of a private key, an X.509 certificate kept as its encoded
 * bytes, a cipher suite set and an ordered list of allowed signature schemes, and exposes them
 * through the MyIdentity interface. Four ready-made public instances are built in static
 * initializers from hex-encoded key values and certificate encodings. Two of them pass explicit
 * suite and scheme lists. The other two use the two-argument constructor, which fills in default
 * lists and delegates to the four-argument one. Every field is final and set once in that
 * constructor. sign checks the requested scheme against the stored list before picking PSS or
 * PKCS#1 v1.5 padding.
 */
package de.dranovia.smartcards.net.idp;

import static de.dranovia.smartcards.net.tls.EafiCipherSuites.TLS_DHE_RSA_WITH_AES_128_CBC_SHA;
import static de.dranovia.smartcards.net.tls.EafiCipherSuites.TLS_DHE_RSA_WITH_AES_256_CBC_SHA;
import static de.dranovia.smartcards.net.tls.EafiCipherSuites.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256;
import static de.dranovia.smartcards.net.tls.EafiCipherSuites.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384;
import static java.security.spec.RSAKeyGenParameterSpec.F4;

import de.dranovia.smartcards.crypto.RsaPrivateCrtKeyImpl;
import de.dranovia.smartcards.crypto.X509Utils;
import de.dranovia.smartcards.net.tls.CipherSuite;
import de.dranovia.smartcards.utils.Hex;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/** An identity based on RSA. */
public final class MyRsaIdentity implements MyIdentity {

  /** RSA client identity. */
  public static final MyRsaIdentity MY_CLIENT_RSA =
      new MyRsaIdentity(
          new RsaPrivateCrtKeyImpl(
              new BigInteger(
                  1,
                  Hex.toByteArray(
                      """
              b95ccbbff7f084e140d3d11ca1500e14dcc10b6d3e0d4a909672783e6c34a69a
              af60dd3f48205310eebf4cb364717119bd60c829efe6c4bd71799ec1e618c93b
              7d3912ee72020bbdeacd5ffb2a49ed09c8f1c7fa566c686bb4e732e43664862b
              7d7294ae0d452dc8385212198e6f9e74135e661475856dc04b607c4192cc9b0b
              """)),
              new BigInteger(
                  1,
                  Hex.toByteArray(
                      """
              e0df0a7bb971c8324a1ff85a02a8bfe355edce551d195e26b75e8b2c80d0f501
              c29830cd9cef381769b4f14d166236cbf8dd098b339a6feac40bab573fa6c5bf
              a28aecea30c8086b92bd44258a9cd87ba8cb0df396e5616fc66bc951a7d9911e
              efa372ffc3f804b37a7e32c2c9af290821cc54b45143a607c25e9401e7ab68dd
              """)),
              F4),
          X509Utils.generateCertificate(
              Hex.toByteArray(
                  """
              308203573082023fa00302010202086131b73afce660cc300d06092a864886f7
              0d01010b0500305a310b3009060355040613024445310d300b06035504081304
              4f62656e310c300a06035504071303546f72310d300b060355040a13044e6973
              61310d300b060355040b13044f7267613110300e06035504031307466f6f2042
              6172301e170d3232303732333130343033345a170d3232313032313130343033
              345a305a310b3009060355040613024445310d300b060355040813044f62656e
              310c300a06035504071303546f72310d300b060355040a13044e697361310d30
              0b060355040b13044f7267613110300e06035504031307466f6f204261723082
              0122300d06092a864886f70d01010105000382010f003082010a0282010100a2
              d2b1b4aafd45dcf1947397a0f0d603b7088d1201cad9f11ea2ef271c3be607cf
              65260d92621fff30460138742b1b53629bf6681c9a0ca8564f1b2d6135851e37
              77374ae1afa9cd56de033d756ebda9d408c738649a75cbcd7069ec0fd064a270
              d509f304dd619d60d46da472326f52a120e83bc49735df7e344f98d19af3d76f
              2987a3ab00f023448a42246650175dd7ace753a2693155a8ffe629e049e9e608
              45e6a8f17352404d8b480882282a86037467b1efeb5117ef80bf9f09b69314be
              f8a1bf5f93ca05ce2b1cc3a0e54205bef13e6bb72610655bd75353b41ec78697
              f899875fc2f7caedfc11e2ef3959c78db26dce9fc8003e90828ddc56f7507f02
              03010001a321301f301d0603551d0e04160414d6cd6abb13ecfc55ae19c83f50
              037b7b3c3d11c8300d06092a864886f70d01010b050003820101005930523048
              c906478cd26ca6ab394a6a94672778b0e0bd9ce334b1e56f546e23e3371d21a4
              43d40529711c68cb48a4d872a2279e1bc3d3e26db62329bf60d2ffa33e13ee02
              24d4df5a08ad78157bf48db36a8dd09647eabd84d14fcc40ff23266395e87d85
              b4d46885376a94665be3e83fb2f6aac314370dece09153390da20f44434308d7
              89fd9d5cc16813d3e0cc76944b29c6dbb16a948f7b58f86296408f2956bf5c40
              cc415de2f36a56f5397c2ff47a4d78741517254712f16764fc08a85e63030905
              e7e011da309e12eb471a23bd3ea2e0cb275a3c8e6e5d38412bdf58c3b090baa5
              8484ff9b6e10a2656d0ea97d89a0e49279d5a134999536db3a10ec
              """)),
          new CipherSuite(TLS_DHE_RSA_WITH_AES_128_CBC_SHA, TLS_DHE_RSA_WITH_AES_256_CBC_SHA),
          List.of(
              EafiSignatureScheme.RSA_PKCS1_SHA512,
              EafiSignatureScheme.RSA_PKCS1_SHA256,
              EafiSignatureScheme.RSA_PKCS1_SHA384,
              EafiSignatureScheme.RSA_PKCS1_SHA1));

  /** RSA server identity. */
  public static final MyRsaIdentity MY_SERVER_RSA =
      new MyRsaIdentity(
          new RsaPrivateCrtKeyImpl(
              new BigInteger(
                  1,
                  Hex.toByteArray(
                      """
              bda1e769400826000ecbe6d01faf3754436752859716552e5f6d59b14b601b19
              0a0050d7b123a38935d6bf472d433887a23ba891b8598ff528428e83869ab0fc
              6563828d8a239bad563376b4b51000762f3e4820dddbdd0a1f250980a65bcc71
              033024553136200124e2e544fa34c33c026750a2db898620014940e0cfd5d887
              """)),
              new BigInteger(
                  1,
                  Hex.toByteArray(
                      """
              b9204a13f07a266823376007d5633a9eee8ad2f46a6a1652d03ecc9253551c11
              ad9b5bb8ed4066a44cfb6882aabc1767967a3e5bb8572a15d6ea985e8acba48c
              7947926a8356353cf27d9782b306ac45a7fbdaa198419845b033c31fc6372dea
              21d681af576f9124eb29ff56b02474c6eb34b77f756260dd000d43ca85c68b6b
              """)),
              F4),
          X509Utils.generateCertificate(
              Hex.toByteArray(
                  """
              3082036a30820252a003020102020900dcff5f5cda744181300d06092a864886
              f70d01010b05003063310b3009060355040613024445310d300b060355040813
              044c616e64310e300c060355040713055374616474310d300b060355040a1304
              4f72676131143012060355040b130b4f72676145696e686569743110300e0603
              5504031307466f6f20426172301e170d3232303732333132303831345a170d32
              32313032313132303831345a3063310b3009060355040613024445310d300b06
              0355040813044c616e64310e300c060355040713055374616474310d300b0603
              55040a13044f72676131143012060355040b130b4f72676145696e6865697431
              10300e06035504031307466f6f2042617230820122300d06092a864886f70d01
              010105000382010f003082010a02820101008921eb578e78c25b06affae54d41
              68aea6c443be728850ccc23d43fb58c5576929dedd9d35c00d8ed9d0ede703bf
              f48a3be97dc421dcb9c304c620d3308280ce0cee1345893e8543039736b03e50
              5df7efa29ff35b9775565ce24cde9506060ba4e404db27332aa27d7edebd9e80
              442de69b18fd6a7cd2643965d9cea2a2b210f732d53c008c50f8f11273ca1328
              d2ac593ad1e6e9c872b0fc2716d476dbd185712e646357ebc95bb28934c7a427
              d95114a4d75ea190fbf19b6488e568519ef691411438297cda9a8316d9ba176b
              899442d237851e79713bec8afd75af143cee47e1146d8fba876131071895f623
              eea727222e707a699fa03ef63739965ccd6d0203010001a321301f301d060355
              1d0e0416041439e1e3703ab11afeb2685709dcfe293963482f2e300d06092a86
              4886f70d01010b0500038201010012a0f28584a2998762ebe6c62291a8a3949c
              53e233aaf0c7b9b04aa7c5b3b45032d3a028714a19f89ab8464d3446b1bdda34
              6cd576c8ba0c2815a68ed1a9593cc4116a31bac88ead36ab328de838f1af1d6d
              92813846329b6f976229095f9895db1562d96da4ae0fa51f435144b66f4ca515
              02c75e62c900957b809b90f2e5ed0f82e1e2ed992ac26470f44b7c4bc672f09d
              ed240eb17147ce24a844fe1b2a5c21b18703f964e852c944b1541ce3f13b40d3
              9e3d1f8971eaa0e718ca806c2de0cc3fffe1823cdbeb7679ece6d1c87dd2958e
              557058ac9e5ac74e066ae88d7ee6c1c285b169f394e83f6f9f03128c109fe600
              8bc107e371cd6536831178024ac2
              """)),
          new CipherSuite(TLS_DHE_RSA_WITH_AES_128_CBC_SHA, TLS_DHE_RSA_WITH_AES_256_CBC_SHA),
          List.of(
              EafiSignatureScheme.RSA_PKCS1_SHA384,
              EafiSignatureScheme.RSA_PKCS1_SHA512,
              EafiSignatureScheme.RSA_PKCS1_SHA256,
              EafiSignatureScheme.RSA_PKCS1_SHA1,
              EafiSignatureScheme.RSA_PSS_PSS_SHA256));

  /** Predefined RSA identity with default algorithm lists. */
  public static final MyRsaIdentity SM_K_043__2024_11_14 =
      new MyRsaIdentity(
          new RsaPrivateCrtKeyImpl(
              new BigInteger(
                  Hex.extractHexDigits(
                      """
          cc742af47044975c1af7cc7497f1a1527892fa4ab132aff6cebb65c4862072d2
          6b77032dee1142518223f9020473108cbc95160eacc8c826547650e674b3e9b3
          63a0a957ac47be12b9773a34e8228275cc012ba644d1d7755c2c8e7f3b32d638
          28c9e890ed23990b1ccbac3b1e132c0116cdf27f6ec653c8f530e5115f655f97
          """),
                  16),
              new BigInteger(
                  Hex.extractHexDigits(
                      """
          ee36aa59990aadfb946cf868e254463b31a0cbfba086c806e5eb48179fc74e70
          20a74f676ed3caddf4a28de8bdbb9069be146733fcffaf7cd6c7d144d8c6a225
          5b009839a0894642f409281d8a7ad04a9b59b6e9552b938e93a1ef37eb0b99e0
          7c656e0528677fb8c0fab823fea4f7d3a0db9c36e5de868a5e9a261e456cd005
          """),
                  16),
              F4),
              X509Utils.generateCertificate(
                      Hex.toByteArray(
                          """
          308204773082035fa00302010202063d2c3fe32647300d06092a864886f70d01010b
          0500308184310b3009060355040613024445311f301d060355040a0c1667656d6174
          696b20476d6248204e4f542d56414c494431323030060355040b0c294b6f6d706f6e
          656e74656e2d4341206465722054656c656d6174696b696e667261737472756b7475
          723120301e06035504030c1747454d2e4b4f4d502d4341323420544553542d4f4e4c
          59301e170d3139313131343030303030305a170d3234313131343233353935395a30
          53310b300906035504061302444531253023060355040a0c1c67656d6174696b5445
          53542d4f4e4c59202d204e4f542d56414c4944311d301b06035504030c1438303237
          3638383331313032363136303030343330820122300d06092a864886f70d01010105
          000382010f003082010a0282010100be3fa87d0312a9e154f8b82f949e1f6ba387aa
          789a6e8bb28c2d97c58206db0b0440041daa67265bb6a1b3ecbf0857c18e8a914f84
          a241970fe8b0a62d65eb27f657886af4dce2c434296a1299e375106dc3179b648e02
          1e557e262450e5a7e0ebc7c2daa4e5d86816a540e73907e1b2409ee7df8c7d33e461
          91e828ddd5dce9f785e2cc8574dfdf0dd081ad0fb8a3301fa1b9e1531628937a2543
          9278ab79ed4e17eaf08a044c5ba4568e9327cebcb19bf99f1853c20fc09e2a92fac3
          f3f38b29e47245180e6f7f4ef629c687d05780a77eb33e34a3d4b535726bff02c12f
          a3214f9f6ad8e71e76827d1c2fb577bcf109bcb9c870a722300304c61341598df302
          03010001a382011d30820119303806082b06010505070101042c302a302806082b06
          010505073001861c687474703a2f2f656863612e67656d6174696b2e64652f6f6373
          702f301d0603551d250416301406082b0601050507030106082b0601050507030230
          3e06052b24080303043530333031302f302d302b301e0c1c5369676e61747572616e
          77656e64756e67736b6f6d706f6e656e7465300906072a8214004c04773020060355
          1d2004193017300a06082a8214004c048123300906072a8214004c0471301d060355
          1d0e0416041483883fec1718528d2394ed538158b95f1b01e323301f0603551d2304
          18301680143fb682e2695979cc39d2d551278ee0a6590a31af300e0603551d0f0101
          ff0404030205a0300c0603551d130101ff04023000300d06092a864886f70d01010b
          05000382010100e8a68bc89e378f7ee1729448032ced23e8e9f79775774464c24396
          d1f1efabb5cc3f3e935d1710e797d26341ef811cfbb8e136170c429aa34c4c195e85
          68e5b6ba4a6c8ada21297ed74d99f82149bfc5e597cfd0fd95174700faf657745ea2
          f181cef5952d82e84eb36475c8d708015574cca0a9cf194ec9acebbe018cb683564b
          afafa04a5ef58953196df612150fd850b88ff77c0aca16899b32cc5430c98ccc3fd7
          54c01276b6673ac021aaa8fd762a08f0469eec9cf42a3102230d718a225cf0df4fb0
          fb0894af64ec08a4a1abc57bffcee4bd7f516bd083268d2a8777754999c174913ce7
          e3fb1b7e3170c4f6a689919ff3698f90b7612c6fcf13eb3de1
          """)));

  /** Predefined RSA identity with default algorithm lists, same key as above. */
  public static final MyRsaIdentity SM_K_043__2029_12_03 =
      new MyRsaIdentity(
          new RsaPrivateCrtKeyImpl(
              new BigInteger(
                  Hex.extractHexDigits(
                      """
          cc742af47044975c1af7cc7497f1a1527892fa4ab132aff6cebb65c4862072d2
          6b77032dee1142518223f9020473108cbc95160eacc8c826547650e674b3e9b3
          63a0a957ac47be12b9773a34e8228275cc012ba644d1d7755c2c8e7f3b32d638
          28c9e890ed23990b1ccbac3b1e132c0116cdf27f6ec653c8f530e5115f655f97
          """),
                  16),
              new BigInteger(
                  Hex.extractHexDigits(
                      """
          ee36aa59990aadfb946cf868e254463b31a0cbfba086c806e5eb48179fc74e70
          20a74f676ed3caddf4a28de8bdbb9069be146733fcffaf7cd6c7d144d8c6a225
          5b009839a0894642f409281d8a7ad04a9b59b6e9552b938e93a1ef37eb0b99e0
          7c656e0528677fb8c0fab823fea4f7d3a0db9c36e5de868a5e9a261e456cd005
          """),
                  16),
              F4),
          X509Utils.generateCertificate(
              Hex.toByteArray(
                  """
              3082047830820360a003020102020701ddd7b8338d46300d06092a864886f70d0101
              0b0500308184310b3009060355040613024445311f301d060355040a0c1667656d61
              74696b20476d6248204e4f542d56414c494431323030060355040b0c294b6f6d706f
              6e656e74656e2d4341206465722054656c656d6174696b696e667261737472756b74
              75723120301e06035504030c1747454d2e4b4f4d502d4341343120544553542d4f4e
              4c59301e170d3234313230343030303030305a170d3239313230333233353935395a
              3053310b300906035504061302444531253023060355040a0c1c67656d6174696b54
              4553542d4f4e4c59202d204e4f542d56414c4944311d301b06035504030c14383032
              373638383331313032363136303030343330820122300d06092a864886f70d010101
              05000382010f003082010a0282010100be3fa87d0312a9e154f8b82f949e1f6ba387
              aa789a6e8bb28c2d97c58206db0b0440041daa67265bb6a1b3ecbf0857c18e8a914f
              84a241970fe8b0a62d65eb27f657886af4dce2c434296a1299e375106dc3179b648e
              021e557e262450e5a7e0ebc7c2daa4e5d86816a540e73907e1b2409ee7df8c7d33e4
              6191e828ddd5dce9f785e2cc8574dfdf0dd081ad0fb8a3301fa1b9e1531628937a25
              439278ab79ed4e17eaf08a044c5ba4568e9327cebcb19bf99f1853c20fc09e2a92fa
              c3f3f38b29e47245180e6f7f4ef629c687d05780a77eb33e34a3d4b535726bff02c1
              2fa3214f9f6ad8e71e76827d1c2fb577bcf109bcb9c870a722300304c61341598df3
              0203010001a382011d30820119301d0603551d250416301406082b06010505070301
              06082b06010505070302303e06052b24080303043530333031302f302d302b301e0c
              1c5369676e61747572616e77656e64756e67736b6f6d706f6e656e7465300906072a
              8214004c0477300e0603551d0f0101ff0404030205a0301d0603551d0e0416041483
              883fec1718528d2394ed538158b95f1b01e32330200603551d2004193017300a0608
              2a8214004c048123300906072a8214004c0471300c0603551d130101ff0402300030
              3806082b06010505070101042c302a302806082b06010505073001861c687474703a
              2f2f656863612e67656d6174696b2e64652f6f6373702f301f0603551d2304183016
              8014bb842a7b51108ccfc261c961b497f24b546c92e1300d06092a864886f70d0101
              0b050003820101009ebc0cf1205e663cc6afa1a228ebfaa5085636b17b959efba922
              d076e931fba4831cb49e025572b40430f7f5f1a10ef279cc2c417752a5bf7b47b56f
              224e923820cc14dd4946678e3f63001bd2342f74953d2d9abecf5dfdefd4bf3eb4e1
              064f37d9ecddd5784a89e1640bea358a297bd46024cc733baad269b950369ec0b649
              367b27f3bcfb4620800c633c2cdbf2314d8b1cb50ce42d02e4790c9472f264d77162
              9edb75add301a5529675dfd72dcababba18fb66a95296af8f794af5e6dec97cbcfc0
              e2eae558b298498e567d4a16beb479f211863a552909853e32a4f22870d0bfe26041
              2ff20c7d17d62e8141eb3a6216b9959909b5a16fa5220d904691
              """)));

  /**
   * Key used by sign for both padding variants; it is stored as the reference passed in, so the
   * caller and this identity share the same key object.
   */
  private final RsaPrivateCrtKeyImpl insPrivateKey;
  /**
   * Encoded form of the certificate rather than the certificate object; getCertificate parses
   * these bytes again on every call, so the array itself is never handed out.
   */
  private final byte[] insCertificate;
  /**
   * Cipher suite set reported by getCipherSuite; it is kept as given and plays no part in signing.
   */
  private final CipherSuite insCipherSuite;
  /**
   * Allowed signature schemes in the caller's order; sign rejects any scheme not in this list, so
   * the list decides both what this identity advertises and what it will actually sign with.
   */
  private final List<EafiSignatureScheme> insSignatureSchemes;

  /**
   * Assigns privateKey, certificate, the cipher suite list: TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
   * TLS_DHE_RSA_WITH_AES_256_CBC_SHA, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
   * TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, and the signature scheme list: RSA_PKCS1_SHA256,
   * RSA_PKCS1_SHA384 .
   */
  public MyRsaIdentity(
      final RsaPrivateCrtKeyImpl privateKey, final X509Certificate certificate) {
    // Defaults give four suites (two DHE with AES-CBC/SHA and two ECDHE with AES-GCM) and only two
    // PKCS#1 v1.5 schemes. An identity built this way therefore cannot sign with RSA_PKCS1_SHA1 or
    // RSA_PSS_PSS_SHA256, because sign rejects both.
    this(
        privateKey,
        certificate,
        new CipherSuite(
            TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
            TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
            TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
            TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384),
        List.of(EafiSignatureScheme.RSA_PKCS1_SHA256, EafiSignatureScheme.RSA_PKCS1_SHA384));
  }

  /** General instantiation, can be used to specify algorithm lists by oneself. */
  public MyRsaIdentity(
      final RsaPrivateCrtKeyImpl privateKey,
      final X509Certificate certificate,
      final CipherSuite cipherSuite,
      final List<EafiSignatureScheme> signatureSchemes) {
    // Calls Object's constructor; the class only implements an interface and has no superclass
    // state to set up.
    super();
    // The try covers all four assignments because Java requires each final field to be assigned
    // exactly once on every normal path. Only getEncoded can raise the checked exception caught
    // below.
    try {
      // No validation or copy: a null key is accepted here and would only fail later, inside sign.
      this.insPrivateKey = privateKey;
      // getEncoded returns the DER encoding. A null certificate throws NullPointerException here,
      // which the catch below does not wrap. The bytes are later turned back into a certificate by
      // getCertificate.
      this.insCertificate = certificate.getEncoded();
      // Stored without checks; a null value is passed straight back by getCipherSuite.
      this.insCipherSuite = cipherSuite;
      // unmodifiableList blocks changes through this reference but is a view of the caller's list,
      // so later edits to a mutable argument list would show up here. For the List.of arguments
      // used by the constants, the backing list is already immutable.
      this.insSignatureSchemes = Collections.unmodifiableList(signatureSchemes);
    } catch (final CertificateEncodingException cee) {
      // Rewraps the checked encoding failure as an unchecked exception. This lets callers,
      // including the static initializers of the constants, construct identities without handling
      // checked exceptions; inside a static initializer the failure would surface when the class
      // is loaded.
      throw new IllegalArgumentException(cee);
    }
  }

  /** Signs the message with the given signature scheme, PSS or PKCS#1 v1.5 padding. */
  @Override
  public byte[] sign(
      final byte[] message, final EafiSignatureScheme signatureScheme) {
    // The guard goes through getSignatureSchemes, so it uses the same list this identity
    // advertises. Example: MY_CLIENT_RSA has no RSA_PSS_PSS_SHA256 in its list, so a PSS request
    // fails here, while MY_SERVER_RSA lists it and gets past this check.
    if (!getSignatureSchemes().contains(signatureScheme)) {
      // The message includes the scheme's string form, so the rejected scheme is visible to the
      // caller.
      throw new IllegalArgumentException(signatureScheme + " not supported");
    }
    // Only this single scheme selects PSS padding; every other scheme that passed the list check,
    // including any future PSS variant added to a list, falls through to PKCS#1 v1.5.
    if (EafiSignatureScheme.RSA_PSS_PSS_SHA256.equals(signatureScheme)) {
      // The hash algorithm comes from the scheme object rather than being fixed, so the SHA-256 of
      // this PSS scheme is taken from the scheme itself.
      return insPrivateKey.pkcs1RsaSsaPssSign(
              message, signatureScheme.getHashAlgorithm());
    } else {
      // Used for all RSA_PKCS1_* schemes in the lists above. Example: MY_SERVER_RSA signing with
      // RSA_PKCS1_SHA384 passes the membership check, skips the PSS branch and signs here using
      // that scheme's hash algorithm.
      return insPrivateKey.pkcs1RsaSsaPkcs1V15Sign(
            message, signatureScheme.getHashAlgorithm());
    }
  }

  /** Returns the certificate from initialization. */
  @Override
  public X509Certificate getCertificate() {
    // Rebuilds the certificate from the stored encoding on each call instead of returning a shared
    // certificate object held in a field.
    return X509Utils.generateCertificate(insCertificate);
  }

  /** Returns the cipher suite list from initialization. */
  @Override
  public CipherSuite getCipherSuite() {
    // Returns the stored reference as it was passed to the constructor; no copy is made.
    return insCipherSuite;
  }

  /** Returns the signature scheme list from initialization. */
  @Override
  public List<EafiSignatureScheme> getSignatureSchemes() {
    // Returns the unmodifiable view built in the constructor; callers that try to change it get
    // UnsupportedOperationException.
    return insSignatureSchemes;
  }
}
