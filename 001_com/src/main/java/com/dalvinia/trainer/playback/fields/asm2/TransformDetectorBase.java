/*
 * Builds transform chains from the numbered properties "transform-chain-1", "transform-chain-2"
 * and so on, where each value is a comma-separated list of transform names looked up in a static
 * table. getMatchOptions runs every configured chain over the captured bytes and keeps only the
 * chains whose output equals the field's current value. A kept chain can then wrap an HTTP data
 * source so the same transforms apply in the same order. If no chain property is set, a single
 * empty chain is used.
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
    public TransformDetectorBase(Properties props)
    {
        super(props);

        String chainprop;
        // Reading stops at the first missing index, so with chain-1 and chain-3 set but not
        // chain-2, only chain-1 is loaded.
        for (int propindex = 1; ((chainprop = props.getProperty("transform-chain-" + propindex)) != null); propindex++)
        {
            _chains.add(new TransformChain(chainprop));
        }

        if (_chains.isEmpty())
        {
            // The empty chain returns its input unchanged, so it matches only when the raw
            // captured bytes already equal the field value.
            _chains.add(new TransformChain(Collections.<Transform> emptyList()));
        }
    }

    protected List<TransformChain> getMatchOptions(byte[] captured, BaseBinaryFieldFacade field)
    {
        List<TransformChain> chains = new ArrayList<TransformChain>(_chains.size());
        for (TransformChain chain : _chains)
        {
            try
            {
                // Each chain gets its own read-only wrapper with a fresh position, so one chain's
                // reads cannot shift the bytes seen by the next.
                ByteBuffer newvalue = chain.transform(ByteBuffer.wrap(captured).asReadOnlyBuffer());
                // ByteBuffer.equals compares the remaining bytes, so the match depends on content
                // rather than buffer identity.
                if (newvalue.equals(field.getField().getValue()))
                {
                    chains.add(chain);
                }
            }
            catch (TransformationException te)
            {
                // expected in the case of non-transformable data
            }
        }
        // The result keeps configuration order and is empty when no chain reproduces the value.
        return chains;
    }

    public static final class TransformChain
    {
        private final List<Transform> _transforms;

        TransformChain(String value)
        {
            StringTokenizer tok = new StringTokenizer(value, ",");

            List<Transform> transforms = new ArrayList<Transform>();

            while (tok.hasMoreTokens())
            {
                String name = tok.nextToken().trim();
                // The table ignores case, so "urldecode" and "none" resolve as well.
                Transform transform = TRANSFORM_ID_MAP.get(name);
                if (transform == null)
                {
                    // A whitespace-only token trims to an empty name and fails here rather than
                    // being skipped.
                    throw new IllegalArgumentException("Unrecognized transform: " + name);
                }
                transforms.add(transform);
            }

            if (transforms.isEmpty())
            {
                throw new IllegalArgumentException("Blank transform chain declaration");
            }

            // Identity entries are dropped after the blank check, so "NONE" is accepted and yields
            // a chain equal to the default empty chain.
            transforms.removeAll(Collections.singleton(IdentityTransform.INSTANCE));

            _transforms = Collections.unmodifiableList(transforms);
        }

        TransformChain(List<Transform> transforms)
        {
            _transforms = transforms;
        }

        public DataSource<Http> wrapDataSource(DataSourceInitializer dsinit, DataSource<Http> datasource)
        {
            for (Transform transform : _transforms)
            {
                // Each wrapper encloses the previous one, so the first listed transform sits
                // innermost.
                datasource = new TransformedDataSource<Http>(dsinit, datasource, transform);
            }
            return datasource;
        }

        ByteBuffer transform(ByteBuffer bb) throws TransformationException
        {
            for (Transform transform : _transforms)
            {
                bb = transform.transform(bb);
            }
            return bb;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            if (!(obj instanceof TransformChain))
            {
                return false;
            }
            return _transforms.equals(((TransformChain) obj)._transforms);
        }

        @Override
        public int hashCode()
        {
            // Chains with equal transform lists give equal hashes, which keeps this consistent
            // with equals.
            return _transforms.hashCode() + getClass().hashCode();
        }
    }

    private final List<TransformChain> _chains = new ArrayList<TransformChain>();

    static final Map<String, Transform> TRANSFORM_ID_MAP = new TreeMap<String, Transform>(String.CASE_INSENSITIVE_ORDER);

    static
    {
        TRANSFORM_ID_MAP.put("URLDecode", URLDecoder.INSTANCE);
        TRANSFORM_ID_MAP.put("Identity", IdentityTransform.INSTANCE);
        TRANSFORM_ID_MAP.put("NONE", IdentityTransform.INSTANCE);
    }

}
