package com.aldelix.trainer.server;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <h3>
 * XML parser for extracting out the OSX version from a plist file.
 * </h3>
 */

public class OSXVersionParser extends DefaultHandler
{
  public OSXVersionParser()
  {
  }

  public void parse(String strFilename) throws Exception
  {
    // The features below are set before newSAXParser so the parser uses them. A feature the parser
    // does not support makes parse throw.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Do not resolve external entities or fetch external DTDs.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser saxParser = factory.newSAXParser();
    saxParser.parse(strFilename, this);
  }

   public String getVersion()
   {
     return _strVersion;
   }

  /**
   * Receive notification of character data.
   *
   * @see org.xml.sax.DocumentHandler#characters
   */
  public void characters(char ch[], int start, int length)
       throws SAXException
  {
    String str = "";
    // The next non-blank chunk after one exactly equal to the key becomes the version. Chunks
    // "CFBundleShortVersionString" then "1.2" give "1.2". The version stays null if the key never
    // appears.
    if (_bKeyFound && new String (ch, start, length).trim().length() > 0)
    {
      _strVersion = new String (ch, start, length);
      _bKeyFound = false;
    }

    str = new String (ch, start, length);

    if (0 == OSX_VERSION_STRING.compareTo( str ) )
    {
      _bKeyFound = true;
    }

  }

  private boolean _bKeyFound = false;
  private String _strVersion = null;

  private static String OSX_VERSION_STRING = "CFBundleShortVersionString";
}
