/*
 * Reads chains of named byte transforms from numbered transform-chain-N properties.
 * getMatchOptions returns each chain that turns a captured value into the field's current value. A
 * chain can also wrap a DataSource with the same transforms, one TransformedDataSource layer per
 * transform. Transform names resolve case-insensitively through a shared static map.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.URLDecoder;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.IdentityTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

public abstract class TransformDetectorBase extends CustomDetectorBase
{
    public TransformDetectorBase(Properties props) {
        super(props);
        // Numbering starts at 1 and stops at the first missing number; given chain-1, chain-2 and
        // chain-4, chain-4 is never read.
        for (int propindex = 1; ; ++propindex) {
            String chainprop = props.getProperty(new StringBuilder("transform-chain-").append(propindex).toString());
            if (chainprop == null)
                break;
            _chains.add(new TransformChain(chainprop));
        }
        // With no chains configured, one empty chain acts as the identity, so the raw captured
        // value is compared directly.
        if (_chains.isEmpty()) {
            _chains.add(new TransformChain(Collections.<Transform>emptyList()));
        }
    }

    protected List<TransformChain> getMatchOptions(final byte[] captured_value, final BaseBinaryFieldFacade field)
    {
        final List<TransformChain> chains = new ArrayList<TransformChain>(_chains.size());
        for (final TransformChain chain : _chains)
        {
            try
            {
                // Each chain gets a fresh read-only view, so one chain's transforms cannot change
                // the caller's array through the buffer or disturb the next chain's input.
                ByteBuffer newvalue = chain.transform(ByteBuffer.wrap(captured_value).asReadOnlyBuffer());
                // ByteBuffer.equals compares the remaining bytes of both buffers, not their
                // capacity or position.
                if (newvalue.equals(field.getField().getValue()))
                {
                    chains.add(chain);
                }
            }
            catch (TransformationException e)
            {
                // A chain that cannot transform this value is just not a match.
                ;
            }
        }
        return chains;
    }


    public static final class TransformChain
    {
        TransformChain(final String value)
        {
            // Takes comma-separated, trimmed names; for example, "urldecode, none" yields the URL
            // decoder and the identity, and the identity is then dropped.
            final StringTokenizer tok = new StringTokenizer(value, ",");
            final List<Transform> transforms = new ArrayList<Transform>();
            while (tok.hasMoreTokens())
            {
                final String name = tok.nextToken().trim();
                final Transform transform = TRANSFORM_ID_MAP.get(name);
                if (transform == null)
                    throw new IllegalArgumentException(new StringBuilder("Unrecognized transform: ").append(name).toString());
                transforms.add(transform);
            }
            // The emptiness check runs before identities are dropped, so "Identity" alone is
            // accepted and becomes an empty chain.
            if (transforms.isEmpty())
                throw new IllegalArgumentException("Blank transform chain declaration");
            // Removes every identity occurrence, not only the first.
            transforms.removeAll(Collections.singleton(IdentityTransform.INSTANCE));
            _transforms = Collections.unmodifiableList(transforms);
        }

        TransformChain(final List<Transform> transforms) {
            // The given list is stored as is, not copied.
            _transforms = transforms;
        }

        public DataSource<Http> wrapDataSource(DataSourceInitializer dsinit, DataSource<Http> datasource)
        {
            // Each transform wraps the data source built so far, in chain order, so the last
            // transform is the outermost layer.
            for (final Transform transform : _transforms)
            {
                datasource = new TransformedDataSource<Http>(dsinit, datasource, transform);
            }
            return datasource;
        }

        ByteBuffer transform(ByteBuffer bb) throws TransformationException
        {
            // Applies the transforms left to right, each output feeding the next; an empty chain
            // returns bb unchanged.
            for (final Transform transform : _transforms)
            {
                bb = transform.transform(bb);
            }
            return bb;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;
            if (!(obj instanceof TransformChain))
                return false;
            // Equality depends only on the transform list after identities are dropped, so
            // "URLDecode" and "URLDecode,NONE" are equal.
            return this._transforms.equals(((TransformChain)obj)._transforms);
        }

        @Override
        public int hashCode()
        {
            return this._transforms.hashCode() + this.getClass().hashCode();
        }

        private final List<Transform> _transforms;
    }


    private final List<TransformChain> _chains = new ArrayList<TransformChain>();


    /**
     * A case-insensitive TreeMap lets "urldecode" and "URLDECODE" resolve to the same transform.
     */
    static final Map<String,Transform> TRANSFORM_ID_MAP = new TreeMap<String,Transform>(String.CASE_INSENSITIVE_ORDER);
    static {
        TRANSFORM_ID_MAP.put("URLDecode", URLDecoder.INSTANCE);
        TRANSFORM_ID_MAP.put("Identity", IdentityTransform.INSTANCE);
        TRANSFORM_ID_MAP.put("NONE", IdentityTransform.INSTANCE);
    }
}
