/*
 * Builds random strings of lowercase letters or digits, plus random doubles, from one Random per
 * instance. Each generate overload picks a width for each item and calls generateItem, which reads
 * the mode last set through setMode, so setMode must be called before generating. The
 * prefix/suffix overload wraps each item with whichever of the two is non-null.
 */
package com.aldelix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Generator to output list of string items containing random values.
 */
public class RandomGenerator {
    public static final int ALPHA   = 0;
    public static final int NUMERIC = 1;

    public void setMode( int mode ) {
        _mode = mode;
    }

    public List generate( int min_width, int max_count ) {
        return generate( min_width, min_width, max_count );
    }

    public List generate( int min_width, int max_width, int count ) {
        ArrayList list = new ArrayList();

        for( int i = 0; i < count; i++ ) {
            int current_width = min_width;
            if( min_width != max_width ) {
                // nextDouble is in [0,1), so the offset runs from 0 to max_width - min_width. With
                // min 3 and max 5, draws scale into [0,3) and truncate to 0, 1 or 2, giving widths
                // 3 to 5.
                current_width = min_width + (int) (_random.nextDouble()*(max_width - min_width + 1));
            }

            char[] chars = generateItem( current_width );

            list.add( new String( chars ));
        }

        return list;
    }

    public char[] generateItem( int width ) {
        char[] output = new char[width];

        for( int i = 0; i < width; i++ ) {
            // One random draw serves both modes. Letters cover 'a' to 'z'. Any mode other
            // than ALPHA or NUMERIC leaves the chars as the null character.
            double random_number = _random.nextDouble();
            // A draw of 0.5 gives alpha_delta 13, which is 'n', and digit_delta 5, which is '5'.
            int alpha_delta = (int) (random_number *  26); // inclusive 0..25
            int digit_delta = (int) (random_number *  10); // inclusive 0..9
            if( _mode == ALPHA ) {   // 'a' to 'z'
                output[i] = (char) ('a'+ alpha_delta);
            } else if( _mode == NUMERIC ) {  // '0' to '9'
                output[i] = (char) ('0'+ digit_delta);
            }
        }

        return output;
    }


    public List generate( int min_width, int max_width, int count,
                          String prefix,
                          String suffix ) {
        ArrayList list = new ArrayList();

        for( int i = 0; i < count; i++ ) {
            int current_width = min_width;
            if( min_width != max_width ) {
                current_width = min_width + (int) (_random.nextDouble()*(max_width - min_width + 1));
            }

            char[] chars = generateItem( current_width );

            String item = new String( chars );

            if( prefix != null ) item = prefix + item;
            if( suffix != null ) item = item + suffix;

            list.add( item );
        }

        return list;
    }

    public double generateRange( double min, double max ) {
        // The result lies in [min, max). For example, min 2, max 4 and a draw of 0.25 give 2.5.
        return min + _random.nextDouble()*(max- min);
    }


///////////////////////////// privates //////////////////////////////////////////

    private int _mode = ALPHA;
    private Random _random = new Random();

}
