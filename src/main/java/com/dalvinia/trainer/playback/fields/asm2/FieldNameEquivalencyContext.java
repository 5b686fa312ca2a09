/*
 * Holds named families of rules that decide whether a source and a destination value are
 * equivalent. A rule is either an exact literal pair or a pair of regexes whose captured groups
 * must agree. Rules are read and written as four text lines each: the type (LITERAL or REGEX), the
 * family, the source and the destination. equivalent tries a family's rules in order until one
 * matches, and getEquivalencyFamily wraps that test for a single family.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class FieldNameEquivalencyContext
{
  public void loadRules( final Reader r )
  throws IOException
  {
    final LinkedList<String> rules = 
      new LinkedList( FileUtilities.readTextLines( r ) );
    
    try
    {
      // Each loadNextRule call takes two lines for the type and family and, for a known type, two
      // more for the source and destination.
      for( ListIterator<String> i=rules.listIterator(); i.hasNext(); )
      { 
        loadNextRule( i );
      }
    }
    catch( NoSuchElementException e )
    {
      Debug.log.out( "Equivalency rules file corrupted - ",
                     e );
    }
  }

  
  
  /**
   * Writes the same four-line layout that loadRules reads. Families follow HashMap order, and a
   * family with no rules writes nothing, so it is not restored on load.
   */
  public void storeRules( final Writer r )
  throws IOException
  {
    for( Map.Entry<String, Collection<EquivalencyRule>> e : _rules.entrySet() )
    {
      for( EquivalencyRule equiv : e.getValue() )
      {
        equiv.store( r, e.getKey() );
      }
    }
  }

  
  
  private void forceFamily( final String family )
  {
    if( _rules.get(  family ) == null )
    {
      _rules.put( family, new ArrayList<EquivalencyRule>() );
    }
  }

  
  
  /**
   * For an unrecognized type, only the type and family lines are consumed, yet the family is still
   * created, with no rule added.
   */
  private void loadNextRule( final ListIterator<String> i )
  {
    final String rule_type = i.next();
    final String family = i.next();
    forceFamily( family );
    if( rule_type.equals( LITERAL ) )
    {
      loadRule( i, family, false );
    }
    else if( rule_type.equals( REGEX ) )
    { 
      loadRule( i, family, true );
    }
    else
    {
      Debug.log.out( "FieldNameEquivalencyContext: Couldn't understand: " 
                     + rule_type );
    }
  }
  
  
  
  private void loadRule( final ListIterator<String> i,
                         final String family,
                         final boolean regex )
  {
    final String source = i.next();
    final String destination = i.next();
    _rules.get( family ).add( new EquivalencyRule( source, destination, regex ) );
    
  }

  
  
  /**
   * An unknown family is never equivalent. Otherwise the first matching rule decides.
   */
  public boolean equivalent( final String family, 
                             final String source, 
                             final String destination )
  {
    if( !_rules.containsKey(  family ) )
    {
      return false;
    }
    for( Equivalency rule : _rules.get( family ) )
    {
      if( rule.equivalent( source, destination ) )
      {
        return true;
      }
    }
    return false;
  }
  
  
  
  public Set<String> getFamilies()
  {
    // Returns the map's live key view, so it reflects families added later.
    return _rules.keySet();
  }
  
  
  /**
   * Returns a new list, so changing the list does not change the family. The rule objects
   * themselves are shared, though, and their setters affect matching.
   */
  public ArrayList<EquivalencyRule> getFamily( final String family )
  {
    final Collection<EquivalencyRule> rule_family
                    = _rules.get( family );
    if( rule_family != null )
    {
      return new ArrayList( rule_family );
    }
    else
    {
      return new  ArrayList<EquivalencyRule>();
    }
  }
  

  
  public EquivalencyRule addRule( final String family,
                                  final String source,
                                  final String destination,
                                  final boolean regex )
  {
    final EquivalencyRule result = new EquivalencyRule( source, 
                                                        destination, 
                                                        regex );
    forceFamily( family );
    _rules.get( family ).add( result );
    return result;
  }
  
  
  
  /**
   * EquivalencyRule defines no equals, so a rule is removed by identity from every family that
   * holds it. Families left empty remain.
   */
  public void removeRule( final EquivalencyRule rule )
  {
    for( String family : _rules.keySet() )
    {
      _rules.get( family ).remove( rule );
    }
  }
  
  
  
  public static interface Equivalency
  {
    /**
     * 
     * @return true if the values of a source and a destination field are equivalent
     */
    public boolean equivalent( String source, String destination );
  }
  
  
  public static class EquivalencyRule 
  implements Equivalency
  {
    public EquivalencyRule( final String source, 
                            final String destination,
                            final boolean regex )
    {
      _source = source;
      _destination = destination;
      _regex = regex;
    }
    
    
    /**
     * Compiles each pattern once and caches it. Returns false if either pattern is not valid regex
     * syntax; the setters clear the cache so edited text is compiled again.
     */
    public boolean testPattern()
    {
      try
      {
        if( _source_pattern == null )
        {
          _source_pattern = Pattern.compile( _source );
        }
        if( _destination_pattern == null )
        { 
          _destination_pattern = Pattern.compile( _destination );
        }
        return true;
      }
      catch( PatternSyntaxException pse )
      {
        return false;
      }
    }  // testPattern()
    
    
    /**
     * In regex mode both values must match their whole pattern. Then every source group that
     * captured something must equal at least one captured destination group, in any position. For
     * example, source "user_(\d+)" against "user_42" and destination "id(\d+)" against "id42" are
     * equivalent, but not against "id43". A regex rule with no groups only needs both full
     * matches. In literal mode, both strings must be exactly equal.
     */
    public boolean equivalent( final String source, final String destination )
    {
      if( isRegex() )
      {
        if( !testPattern() )
        {
          return false;
        }
        else
        {
          final Matcher source_matcher
                          = _source_pattern.matcher( source );
          final Matcher destination_matcher
                          = _destination_pattern.matcher( destination );
          if( !source_matcher.matches() )
          {
            return false;
          }
          if( !destination_matcher.matches() )
          { 
            return false;
          }
          for( int s=1; s<=source_matcher.groupCount(); s++ )
          {
            final String source_group = source_matcher.group( s );
            if( source_group == null )
            {
              continue;
            }
            boolean matches = false;
            for( int d=1; d<=destination_matcher.groupCount(); d++ )
            { 
              final String destination_group 
                                    = destination_matcher.group( d );
              if( destination_group == null )
              { 
                // missing match not acceptable
                continue;
              }
              if( source_group.equals( destination_group ) )
              {
                matches = true;
                // OK, at least one is the same.  Not required that all be
              }
            }
            // so were any of them the same?
            if( !matches )
            {
              return false;
            }
          }
          return true;
        }  
      }
      else
      {
        // not a regex
        if( _source.equals( source ) && _destination.equals( destination ) )
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    }
    
    
    /**
     * The field order matches what loadNextRule and loadRule read back.
     */
    public void store( final Writer w, final String family )
    throws IOException
    {
      if( isRegex() )
      {
        w.write( REGEX );
      }
      else
      {
        w.write( LITERAL );
      }
      w.write( '\n' );
      w.write( family );
      w.write( '\n' );
      w.write( _source );
      w.write( '\n' );
      w.write( _destination );
      w.write( '\n' );
    }
    
    
    public String getSourceValue()
    {
      return _source;
    }
    
    
    public String getDestinationValue()
    {
      return _destination;
    }
    
    
    public void setSourceValue( final String source )
    {
      _source = source;
      _source_pattern = null;
    }
    
    
    public void setDestinationValue( final String destination )
    {
      _destination = destination;
      _destination_pattern = null;
    }
    
    
    public boolean isRegex()
    {
      return _regex;
    }
    
    
    public void setRegex( final boolean regex )
    {
      _regex = regex;
    }
    
    
    private Pattern _source_pattern;
    
    
    private Pattern _destination_pattern;
    
    
    private String _source;
    
    
    private String _destination;
    
    private boolean _regex;
  }

  

  /**
   * The family is looked up on every call, so rules added or removed later take effect.
   */
  public Equivalency getEquivalencyFamily( final String family )
  {
    return new Equivalency()
    {
      public boolean equivalent( final String source, 
                                 final String destination )
      {
        return FieldNameEquivalencyContext.this.equivalent( family, 
                                                            source, 
                                                            destination );
      }
    };
   
  }

  
  private Map<String,Collection<EquivalencyRule>> _rules = new HashMap();
  
  private static final String LITERAL = "LITERAL";
  
  private static final String REGEX = "REGEX";
  
}  // class FieldNameEquivalencyContext
