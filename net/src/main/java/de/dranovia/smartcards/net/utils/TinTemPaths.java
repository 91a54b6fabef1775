package de.dranovia.smartcards.net.utils;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.idp.IdpHardware;
import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.idp.MyRsaIdentity;
import de.dranovia.smartcards.utils.Hex;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structure of TinTem's configuration and other paths. All paths are relative to the current working directory,
 * unless an absolute start folder is set via {@link #setStartFolder(Path)}.
 */
public final class TinTemPaths {

  private static final Logger LOGGER = LoggerFactory.getLogger(TinTemPaths.class);

  public static final String BASE_FOLDER = "TLS-in-the-Middle";

  public static final String LOG_FOLDER = "log";

  /** Configuration paths. */
  public static final TinTemPaths TINTEM_PATHS = new TinTemPaths();

  /**
   * An empty value means the log folder itself.
   */
  private volatile String insLogDirectory = "";

  private Path insStartFolder;

  @Nullable
  private volatile Path insBaseConfiguration;

  private TinTemPaths() {
    // The empty path stands for the current working directory, kept relative.
    final var startFolder = Path.of("");
    final Path absolute = startFolder.toAbsolutePath().normalize();
    LOGGER.atDebug().log("default startFolder to \"{}\"", startFolder);
    LOGGER.atDebug().log("default startFolder to \"{}\"", absolute);
    insStartFolder = startFolder;
  }

  private Path getStartFolder() {
    return insStartFolder;
  }

  /**
   * Configures the start folder.
   *
   * @param startFolder a path as absolute path or relative to the current working directory.
   *
   * @throws IllegalArgumentException if {@code startFolder} is not a directory
   */
  public void setStartFolder(final Path startFolder) {
    final Path absolute = startFolder.toAbsolutePath().normalize();
    LOGGER.atDebug().log("set startFolder to \"{}\"", startFolder);
    LOGGER.atDebug().log("set startFolder to \"{}\"", absolute);
    if (Files.isDirectory(absolute))
      insStartFolder = startFolder;
    else
      throw new IllegalArgumentException("not a folder");
    // Clearing the cache forces getBaseConfiguration to search again under the new start folder.
    insBaseConfiguration = null;
  }

  /**
   * Returns the TinTem configuration path, usually a sub-folder of {@link #getStartFolder()}.
   *
   * @return the TinTem configuration path, relative to the current working directory
   *
   * @throws NoSuchElementException if there is no sub-directory with the name {@value #BASE_FOLDER} in the folder
   *                                {@link #getStartFolder()}
   */
  public Path getBaseConfiguration() {
    // Lazily cached; the check-then-set is not atomic, so concurrent first calls may each walk the
    // tree, writing the same result.
    Path result = insBaseConfiguration;
    if (null == result) {
      final Path startPath = getStartFolder();
      // Files.walk searches the whole tree below the start folder recursively, which can be slow
      // for large trees; the stream is closed to release directory handles.
      try (Stream<Path> pathStream = Files.walk(startPath);
          ) {
        final Optional<Path> basePath
            = pathStream.filter(Files::isDirectory)
            .filter(i -> i.endsWith(BASE_FOLDER))
            .sorted()
            .findFirst();
        if (!basePath.isPresent())
          throw new NoSuchElementException(
              "no \"%s\" in \"%s\"".formatted(BASE_FOLDER, startPath.toAbsolutePath().normalize()));
        result = basePath.get();
        LOGGER.atDebug().log("BaseConfigurationFolder.relative: {}", result);
        LOGGER.atTrace().log("BaseConfigurationFolder.absolute: {}", result.toAbsolutePath().normalize());
      } catch (final IOException | UncheckedIOException e) {
        // I/O errors while walking are reported as NoSuchElementException, keeping the documented
        // exception type.
        throw new NoSuchElementException("UNEXPECTED", e);
      }
      insBaseConfiguration = result;
    }
    return result;
  }

  /**
   * Returns the configuration folder, usually a sub-folder of {@link #getBaseConfiguration()}.
   *
   * @return the configuration folder, relative to the current working directory
   */
  public Path getConfiguration() {
    return getBaseConfiguration().resolve("configuration");
  }

  /**
   * Returns the log folder, corresponding to {@link #setLogDirectory(String)}.
   *
   * @return the log folder, relative to the current working directory
   */
  public Path getLog() {
    final Path logFolder = getBaseConfiguration().resolve(LOG_FOLDER);
    return insLogDirectory.isEmpty() ? logFolder : logFolder.resolve(insLogDirectory);
  }

  /**
   * Returns the TinTem's left configuration folder, usually a sub-folder of {@link #getConfiguration()}.
   *
   * @return TinTem's left configuration folder, relative to the current working directory
   */
  public Path getTinTemLeft() {
    return getConfiguration().resolve("TinTemLeft");
  }

  /**
   * Returns the TinTem's right configuration folder, usually a sub-folder of {@link #getConfiguration()}.
   *
   * @return TinTem's right configuration folder, relative to the current working directory
   */
  public Path getTinTemRight() {
    return getConfiguration().resolve("TinTemRight");
  }

  /**
   * Returns TinTem's left configuration folder with the pairing blocks.
   *
   * @return the folder with the pairing blocks, relative to the current working directory
   *
   * @see #getTinTemLeft()
   */
  public Path getPairingBlocks() {
    return getTinTemLeft().resolve("PairingBlocks");
  }

  /**
   * Returns the file with the service-description packet in it.
   *
   * @return a file in the log folder, relative to the current working directory
   *
   * @see de.dranovia.smartcards.sicct.tlv.ServiceDescriptionPacket
   */
  public Path getServiceDescriptionPacket() {
    return getLog().resolve("ServiceDescriptionPacket.ascii");
  }

  /**
   * Returns the UTF-8-file with the shared secret in it.
   *
   * @return an UTF-8-file, relative to the current working directory
   *
   * @see #retrieveSharedSecret()
   */
  public Path getSharedSecret() {
    return getTinTemRight().resolve("SharedSecret.txt");
  }

  /**
   * Retrieves a shared-secret from TinTem's configuration, e.g. {@code 00112233445566778899AABBCCDDEEFF}.
   *
   * @return a hex-string
   *
   * @throws IOException if an I/O error occurs reading from {@link #getSharedSecret()}
   */
  public String retrieveSharedSecret() throws IOException {
    final Path path = getSharedSecret();
    final String content = Files.readString(path, StandardCharsets.UTF_8);
    return Hex.extractHexDigits(content);
  }

  /**
   * Returns the file with the MAC-address.
   *
   * @return a file in the log folder, relative to the current working directory
   */
  public Path getMacAddress() {
    return getLog().resolve("eHKT-MAC-address.ascii");
  }

  /**
   * Returns TinTem's left identity.
   *
   * @return TinTem's left identity
   *
   * @throws IOException if an I/O error occurs
   */
  public MyIdentity getMyIdentityLeft() throws IOException {
    return retrieveIdentity(getTinTemLeft().resolve("MyIdentity"));
  }

  /**
   * Returns TinTem's right identity.
   *
   * @return TinTem's right identity
   *
   * @throws IOException if an I/O error occurs
   */
  public MyIdentity getMyIdentityRight() throws IOException {
    return retrieveIdentity(getTinTemRight().resolve("MyIdentity"));
  }

  @VisibleForTesting
  MyIdentity retrieveIdentity(final Path subdirectory) throws IOException {
    final Path path = subdirectory.resolve("Pointer.txt");
    // Surrounding whitespace and a trailing newline in the pointer file are ignored; the name
    // itself is case-sensitive.
    final String content = Files.readString(path, StandardCharsets.UTF_8).trim();
    return switch (content) {
      case "MyServer.RSA" -> MyRsaIdentity.MY_SERVER_RSA;
      case "MyClient.RSA" -> MyRsaIdentity.MY_CLIENT_RSA;
      case "C.SAK.AUT.R2048" -> IdpHardware.idSakAutR2048();
      case "C.SMKT.AUT.R2048" -> IdpHardware.idSmktAutR2048();
      // An unknown identity name is rejected, quoted to show stray characters.
      default -> throw new IllegalArgumentException("\"" + content + "\"");
    };
  }

  /**
   * Returns the directory listing a set of trusted identities, usually a sub-folder of {@code subdirectory}
   * (as (of) {@link #getTinTemLeft()} / {@link #getTinTemRight()}).
   *
   * @param subdirectory left or right sub-directory
   *
   * @return the trusted identities folder, relative to the current working directory
   */
  public static Path getTrustedIdentity(final Path subdirectory) {
    return subdirectory.resolve("TrustedIdentities");
  }

  /**
   * Configures the log folder, a sub-folder of the folder {@value #LOG_FOLDER} in {@link #getBaseConfiguration()}.
   *
   * @param logDirectory a sub-path of the folder {@value #LOG_FOLDER}, the empty value indicates that folder itself
   *
   * @throws IllegalArgumentException if the folder {@code logDirectory} is missing
   */
  public void setLogDirectory(final String logDirectory) {
    // Depends on getBaseConfiguration, so it throws NoSuchElementException if the base folder
    // cannot be found.
    final Path logDir
        = (logDirectory.isEmpty() ? getBaseConfiguration().resolve(LOG_FOLDER)
            : getBaseConfiguration().resolve(LOG_FOLDER).resolve(logDirectory));
    if (Files.isDirectory(logDir)) {
      // Assigned only after the folder is confirmed to exist, so getLog always points to a folder
      // that existed when set.
      insLogDirectory = logDirectory;
      final Path path = getLog();
      LOGGER.atDebug().log("logDirectory.relative: {}", path);
      LOGGER.atTrace().log("logDirectory.absolute: {}", path.toAbsolutePath().normalize());
    } else
      throw new IllegalArgumentException("%s absent".formatted(logDir.toAbsolutePath().normalize()));
  }

}
