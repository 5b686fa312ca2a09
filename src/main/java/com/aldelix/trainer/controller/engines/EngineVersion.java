/*
 * Holds an engine version as text of the form Version=major.minor.build, checked against a regular
 * expression whenever it is built or deserialized, and parses its numeric parts on demand through
 * a cached matcher. Versions can be made from such text, from three numbers, from a packed license
 * number or from a plugin version string, saved to and loaded from a UTF-8 file, and compared
 * numerically part by part.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates a simple numeric version string.
 */
public class EngineVersion implements Serializable, Comparable< EngineVersion >, ObjectInputValidation {
   /**
    * Throws IllegalArgumentException right away when the text does not match the pattern, and
    * primes the matcher cache.
    */
   EngineVersion ( String version_content ) {
      _version_content = version_content;

      getMatcher();
   }

   public EngineVersion ( int major, int minor, int build ) {
      StringBuilder builder = initVersionBuilder();

      builder.append( major );
      builder.append( '.' );
      builder.append( minor );
      builder.append( '.' );
      builder.append( build );

      _version_content = builder.toString();

      assert getMatcher() != null;
   }

   /**
    * Splits the digits after the first and second digit: 12345 becomes Version=1.2.345. Inserting
    * at the later position first keeps the earlier index unchanged.
    */
   public EngineVersion ( int license_version ) {
      if ( license_version < 10000 ) {
         throw new IllegalArgumentException( "Invalid license version: " + license_version );
      }

      StringBuilder builder = initVersionBuilder();
      int start_pos = builder.length();

      builder.append( license_version );
      builder.insert( start_pos + 2, '.' );
      builder.insert( start_pos + 1, '.' );

      _version_content = builder.toString();

      assert getMatcher() != null;
   }

   private static StringBuilder initVersionBuilder () {
      return new StringBuilder( 18 ).append( VERSION_PREFIX );
   }

   /**
    * Registering the validation makes validateObject run once the object graph is fully read; the
    * transient matcher is null then, so it is rebuilt from the read text and checked.
    */
   private void readObject ( ObjectInputStream in ) throws IOException, ClassNotFoundException {
      in.registerValidation( this, 0 );
      in.defaultReadObject();
   }

   @Override
   public void validateObject () throws InvalidObjectException {
      try {
         // Build a local matcher to ensure that the string is syntax-compatible with the current implementation:
         getMatcher();
      } catch ( RuntimeException e ) {
         InvalidObjectException probs = new InvalidObjectException( e.getMessage() );
         probs.initCause( e );
         throw probs;
      }
   }

   /**
    * Compares numerically, so 1.10.0 sorts after 1.9.0; equals compares the text instead, so
    * 1.02.3 and 1.2.3 compare as 0 yet are not equal.
    */
   public int compareTo ( EngineVersion other ) {
      int compare = getMajor() - other.getMajor();

      if ( compare == 0 ) {
         compare = getMinor() - other.getMinor();
      }

      if ( compare == 0 ) {
         compare = getBuild() - other.getBuild();
      }

      return compare;
   }

   public String getFullVersion () {
      return getMatcher().group( 1 );
   }

   public int getMajor () {
      return getIntValue( 2 );
   }

   public int getMinor () {
      return getIntValue( 3 );
   }

   public int getBuild () {
      return getIntValue( 4 );
   }

   /**
    * Reverses the license constructor by joining major, minor and the first three digits of build,
    * so 1.2.345 gives 12345; build needs at least three digits.
    */
   public int getLicenseVersion () {
      StringBuilder builder = new StringBuilder( 10 );
      Matcher matcher = getMatcher();

      builder.append( matcher.group( 2 ) );
      builder.append( matcher.group( 3 ) );
      builder.append( matcher.group( 4 ).substring( 0, 3 ) );

      return Integer.parseInt( builder.toString() );
   }

   private int getIntValue ( int group ) {
      return Integer.parseInt( getMatcher().group( group ) );
   }

   @Override
   public boolean equals ( Object other ) {
      return other instanceof EngineVersion && ( (EngineVersion) other )._version_content.equals( _version_content );
   }

   @Override
   public int hashCode () {
      return EngineVersion.class.hashCode() ^ _version_content.hashCode();
   }

   public void saveTo ( File output_file ) throws IOException {
      Writer writer = new OutputStreamWriter( new FileOutputStream( output_file ), "UTF8" );

      try {
         writer.write( _version_content );
      } finally {
         writer.close();
      }
   }

   public static EngineVersion loadFrom ( File input_file ) throws IOException {
      // The file size in bytes only sets a starting capacity; the whole file is read as UTF-8 and
      // trimmed, and the constructor rejects text not in version form.
      StringBuilder builder = new StringBuilder( (int) input_file.length() );
      Reader reader = new InputStreamReader( new FileInputStream( input_file ), "UTF8" );

      try {
         char[] buffer = new char[32];
         int bytes_read;

         while ( ( bytes_read = reader.read( buffer ) ) >= 0 ) {
            builder.append( buffer, 0, bytes_read );
         }
      } finally {
         reader.close();
      }

      return new EngineVersion( builder.toString().trim() );
   }

   public byte[] getRawContent () {
      try {
         return _version_content.getBytes( "UTF8" );
      } catch ( UnsupportedEncodingException e ) {
         Debug.log.out( "Platform does not support UTF-8!", e );
         return _version_content.getBytes();
      }
   }

   /**
    * Synchronized because a Matcher holds state and the cached one is shared by all callers; the
    * soft reference lets the garbage collector drop it, and it is rebuilt and revalidated when
    * next needed.
    */
   private synchronized Matcher getMatcher () {
      Matcher matcher = null;

      // Reuse the cached matcher if it has not been collected
      if ( _matcher != null ) {
         matcher = _matcher.get();
      }

      if ( matcher == null ) {
         matcher = pattern.matcher( _version_content );

         if ( !matcher.matches() ) {
            throw new IllegalArgumentException( "Invalid version: " + _version_content );
         }

         _matcher = new SoftReference< Matcher >( matcher );
      }

      return matcher;
   }

   /**
    * The prefix is added here, so plugin_version must be only the major.minor.build part.
    */
   public static EngineVersion createFromPluginVersion ( String plugin_version ) {
      return new EngineVersion( EngineVersion.initVersionBuilder().append( plugin_version ).toString() );
   }

   @Override
   public String toString () {
      return _version_content;
   }

   private static final long serialVersionUID = -1348163572165519927L;

   /**
    * matches() requires the whole text to fit; group 1 is major.minor.build and groups 2 to 4 its
    * three numbers.
    */
   private static final Pattern pattern = Pattern.compile( "Version=((\\d+)\\.(\\d+)\\.(\\d+))" );

   private final String _version_content;

   public static final String VERSION_PREFIX = "Version=";

   // Cached matcher, rebuilt on demand
   private transient Reference< Matcher > _matcher = null;
}
