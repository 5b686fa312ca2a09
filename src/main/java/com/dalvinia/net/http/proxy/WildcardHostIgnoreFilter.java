/*
 * Decides whether a host should bypass the proxy by matching it against one wildcard pattern in
 * which '*' stands for any run of characters. The constructor splits the pattern into the literal
 * pieces between stars, plus flags for a leading and a trailing star. ignore() tests the host name
 * as given, then the text of its resolved IP address, against those pieces. equals and hashCode
 * both use the same three fields, so equal patterns compare and hash alike.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.util.Debug;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WildcardHostIgnoreFilter implements iProxyIgnoreCalculator, Serializable
   {
   /**
    * wildcard must not be null. A non-null wild_end_override replaces the trailing-star flag that
    * the pattern implies.
    */
   public WildcardHostIgnoreFilter(String wildcard, Boolean wild_end_override)
      {
      // Runs of stars collapse to one, so no empty piece can appear between adjacent stars.
      wildcard = wildcard.replaceAll("\\*+", "*");
      List<String> parts = new ArrayList<String>(4);
      boolean sw = false;
      boolean ew = false;

      if (wildcard.length() != 0)
         {
         sw = wildcard.charAt(0) == '*';
         int prev_idx=-1;
         if (sw)
            {
            ++prev_idx;
            }
         while (true)
            {
            ++prev_idx;
            int nxt_idx = wildcard.indexOf('*', prev_idx);
            if (nxt_idx < 0)
               {
               // Reaching the end just after a star means the pattern ended with one. Example:
               // "ab*b" gives pieces "ab" and "b" with neither flag set.
               ew = prev_idx == wildcard.length();
               if (!ew)
                  parts.add(wildcard.substring(prev_idx));
               break;
               }
            parts.add(wildcard.substring(prev_idx, nxt_idx));
            prev_idx = nxt_idx;
            }
         }

      // With no pieces only the end flag matters: "*" (trailing star, leading flag cleared)
      // matches every name, while an empty pattern matches only the empty name.
      if (parts.isEmpty()) 
         {
         parts = Collections.emptyList();
         sw = false;
         }

      if (wild_end_override != null)
         {
         ew = wild_end_override.booleanValue();
         }

      _string_parts = parts;
      _start_wild = sw;
      _end_wild = ew;
      }

   @Override
   public boolean ignore(String host)
      {
      // test the host name first
      if (ignoreName(host)) return true;

      // test the host ip number
      try {
         // getByName may do a DNS lookup; for an address literal the same text is simply checked
         // again.
         if (ignoreName(InetAddress.getByName(host).getHostAddress()))
            return true;
         }
      catch (UnknownHostException uhe) 
         {
         Debug.log.out("WildcardHostIgnoreFilter.ignore() - couldn't resolve host "+host);
         }

      return false;
      }

   private boolean ignoreName(String name)
      {
      // walk the name looking for these parts.
      int part_idx=0;
      int host_idx=0;
      if (!_start_wild && !_string_parts.isEmpty())
         {
         // we need to check the start of the name
         String part = _string_parts.get(part_idx++);
         if (!name.startsWith(part)) return false;
         host_idx += part.length();
         }
      while(part_idx < _string_parts.size())
         {
         String part = _string_parts.get(part_idx++);
         if (part_idx == _string_parts.size() && !_end_wild)
            {
            // the last part has to match the end of the name
            int end_idx = name.length() - part.length();
            // An end_idx below host_idx would make the last piece overlap text already matched.
            // For "ab*b" against "ab", end_idx is 1, which is less than 2, so there is no match.
            if (end_idx < host_idx || !name.startsWith(part, end_idx)) return false;
            host_idx = name.length();
            break;
            }
         // Middle pieces take their first occurrence after the previous match, left to right.
         host_idx = name.indexOf(part, host_idx);
         if (host_idx < 0) return false;
         host_idx += part.length();
         }

      // This covers a pattern with no stars, such as "localhost": the start check consumes the
      // whole piece, so the name must end right there, giving an exact match.
      if (!_end_wild && host_idx != name.length()) return false;

      return true;
      }

   @Override
   public int hashCode()
      {
      return getClass().hashCode()
             ^ _string_parts.hashCode()
             ^ Boolean.valueOf(_start_wild).hashCode()
             ^ Boolean.valueOf(_end_wild).hashCode();
      }

   @Override
   public boolean equals(Object o)
      {
      if (o == this) return true;

      WildcardHostIgnoreFilter that;
      if (!(o instanceof WildcardHostIgnoreFilter))
         return false;
      else that = (WildcardHostIgnoreFilter)o;

      return this._start_wild == that._start_wild
             && this._end_wild == that._end_wild
             && this._string_parts.equals(that._string_parts);
      }

   private final List<String>_string_parts;
   private final boolean _start_wild;
   private final boolean _end_wild;

   static final long serialVersionUID = -4046212127630630937L;
   }
