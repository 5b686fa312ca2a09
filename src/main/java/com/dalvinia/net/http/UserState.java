package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.aldelix.util.URLEncoder;
import com.dalvinia.filing.FileContentProvider;
import com.dalvinia.net.encoding.IChainedDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.MultiStageBufferedVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents a collection of user state variables. This implementation is
 * not thread-safe and should not be concurrently accessed
 */
public class UserState
{
    public UserState()
    {
    	// Backed by a mutable HashMap, so variables can be created.
    	this(new HashMap<String,UserVariable>());
    }
    
    /**
     * Create a private instance from a particular set of variables
     * @param var the backing variable map
     */
    private UserState(final Map<String,UserVariable> var)
    {
        _variables = var;
    }
    
    /** All variable access will throw MissingVariableError */
    public static UserState createUnextractableState()
    {
        // The empty map is immutable: every lookup misses, and any set or capture fails with
        // UnsupportedOperationException when it tries to add an entry.
        return new UserState(Collections.<String,UserVariable>emptyMap());
    }
    /**
     * Clears values but keeps the entries, so the names stay listed. Listeners hear only about
     * variables that were set, and only after all clearing and the cookie reset are done. Names
     * are collected first so no listener runs during the map iteration.
     */
    public void reset()
    {
    	List<String> clearedNames = null;
    	
        for (Map.Entry<String, UserVariable> entry : _variables.entrySet())
        {
        	UserVariable uv = entry.getValue();
        	if (!uv.isCleared())
        	{
        		uv.clear();
        		if (clearedNames == null)
        			clearedNames = new ArrayList<String>();
                clearedNames.add(entry.getKey());
        	}
        }

    	_cookies.init();
    	
    	if (clearedNames != null)
    	{
	        for (final String name : clearedNames)
	        {
	        	fireVariableCleared(name);
	        }
    	}
    }
    
    /**
     * Lazy getter creating the last-where-set map on first need.
     */
    private synchronized Map<String, String> getLastWhereSet()
    {
        // Synchronized so two threads cannot each install a map; the volatile fields let the fire
        // and snapshot methods read them without the lock.
        if (_lastWhereSet == null)
            _lastWhereSet = new HashMap<String, String>();
        return _lastWhereSet;
    }

    /**
     * Lazy getter creating the listener list on first attach.
     */
    private synchronized List<UserStateListener> getListeners()
    {
        if (_listeners == null)
            _listeners = new CopyOnWriteArrayList<UserStateListener>();
        return _listeners;
    }

    /** Register a change listener. */
    public void addListener(UserStateListener listener)
    {
        if (listener != null)
            getListeners().add(listener);
    }

    public void removeListener(UserStateListener listener)
    {
        // Reads the field directly so removing never allocates the list.
        final List<UserStateListener> ls = _listeners;
        if (listener != null && ls != null)
            ls.remove(listener);
    }

    /**
     * Fan out a change to registered listeners. Looks up the
     * "where-set" note via {@link ReplayVariableTraceContext#current()}
     * and remembers it so {@link #snapshotVariables()} can include
     * "where set".
     */
    private void fireVariableChanged(final String name, final byte[] value)
    {
        // The note is kept even with no listeners attached. A null note leaves an earlier note for
        // this name in place.
        final String where = ReplayVariableTraceContext.current();
        if (where != null)
            getLastWhereSet().put(name, where);

        final List<UserStateListener> ls = _listeners;
        if (ls == null || ls.isEmpty()) return;
        // The copy-on-write list lets a listener add or remove listeners while this loop runs.
        for (final UserStateListener l : ls)
        {
            try
            {
                l.variableChanged(name, value);
            }
            catch (final Throwable t)
            {
                // Listener faults must never break the engine.
                Debug.log.out("UserStateListener.variableChanged threw for "
                        + name, t);
            }
        }
    }

    private void fireVariableCleared(final String name)
    {
        // Dropping the note means a later set made with no trace context reports the unknown
        // source.
        final Map<String, String> ws = _lastWhereSet;
        if (ws != null)
            ws.remove(name);

        final List<UserStateListener> ls = _listeners;
        if (ls == null || ls.isEmpty()) return;
        for (final UserStateListener l : ls)
        {
            try
            {
                l.variableCleared(name);
            }
            catch (final Throwable t)
            {
                Debug.log.out("UserStateListener.variableCleared threw for "
                        + name, t);
            }
        }
    }

    /**
     * Snapshot of all currently-set User Variables paired with their
     * "where set" notes.
     *
     * <p>Cleared variables are NOT included.
     */
    public Map<String, VariableSnapshot> snapshotVariables()
    {
        final Map<String, String> ws = _lastWhereSet;
        final Map<String, VariableSnapshot> out = new HashMap<String, VariableSnapshot>();
        for (final Map.Entry<String, UserVariable> entry : _variables.entrySet())
        {
            final UserVariable uv = entry.getValue();
            // A name missing from the note map turns into the unknown-source marker in
            // VariableSnapshot.
            if (uv.isCleared()) continue;
            final String where = ws == null ? null : ws.get(entry.getKey());
            out.put(entry.getKey(), VariableSnapshot.from(uv.getCapturedValue(), where));
        }
        return out;
    }
    
    /**
     * Finds a variable or throws MissingVariableError
     * @param name the variable name
     * @return variable
     * @throws MissingVariableError
     */
    public UserVariable findVariable(final String name) throws MissingVariableError
    {
    	// A cleared variable keeps its map entry but counts as missing.
    	final UserVariable value = _variables.get(name);
    	if (value == null || value.isCleared()) {
    		throw new MissingVariableError(name);
    	}
    	return value;
    }

    /**
     * Copies a variable or throws MissingVariableError
     * @param source name
     * @param target name
     * @throws MissingVariableError
     */
    public void copyVariable(final String source, final String target) throws MissingVariableError
    {
    	// The source is looked up first, so a missing source throws even when source equals
    	// target; copying onto itself fires no event.
    	final UserVariable srcvar = findVariable(source);
    	if (source.equals(target)) {
    		return;
    	}
    	final UserVariable tgt = createVariable(target);
    	// Both variables then share the same byte array and transform.
    	tgt.copyFrom(srcvar);
    	fireVariableChanged(target, tgt.getCapturedValue());
    }
    
    /**
     * Clears a variable if it exists and is set.
     * @param name the variable name
     */
    public void clearVariable(final String name)
    {
    	final UserVariable value = _variables.get(name);
    	// Absent or already-cleared names fire no event.
    	if (value != null && !value.isCleared()) {
    		value.clear();
    		fireVariableCleared(name);
    	}
    }
    
    /**
     * Creates a variable with the given name if it doesn't already exist.
     * @param name the variable name
     * @return the existing or new variable
     */
    private UserVariable createVariable(final String name)
    {
    	// A new entry starts cleared until a value is set on it.
    	UserVariable uv = _variables.get(name);
    	if (uv == null)
    	{
    		uv = new UserVariable();
        	_variables.put(name, uv);
    	}
    	return uv;
    }
    
    /**
     * Returns the raw byte value of variable with given name.
     * If no variable with that name is found, or it is cleared, throw MissingVariableError.
     * 
     * @param name the name of the variable to be retrieved.
     * @return the value of this variable.
     * @throws MissingVariableError 
     */
    public byte[] getVariable(final String name) throws MissingVariableError 
    {
        return findVariable(name).getCapturedValue();
    }
    
    /**
     * Retrieve a URL-decoded variable. If the variable was stored through URL decoding,
     * it is returned as is. Otherwise it is decoded on the fly and returned.
     * @param name the variable to retrieve.
     * @return the variable in decoded form
     * @deprecated update driver recorders so that they know about the importance of transforms
     */
    @Deprecated
    public byte[] getDecodedVariable(final String name) throws MissingVariableError 
    {
        final UserVariable var = findVariable(name);
        final Transform it = var.getAppliedTransform();
        final byte[] bts = var.getCapturedValue();
        // A value stored through URL decoding is already decoded, so it is returned untouched.
        if (it instanceof URLDecoder)
            return bts;
        if (it != null && !(it instanceof URLEncoder)) {
            Debug.log.out("UserState.getDecodedVariable - unexpected transform used to "
                    + "store variable " + name + ": "  + it);
        }
        try
        {
            return URLDecoder.decode(bts);
        } 
        catch (TransformationException te)
        {
            if (it != null)
            {
                Debug.log.out("UserState.getDecodedVariable - unable to decode pre-transformed variable " + name, te);
            } 
            else
            {
                // With no transform recorded, the variable is tagged as URL-decoded so later calls
                // return these raw bytes without retrying; either failure path returns the stored
                // bytes.
                var.setValue(bts, URLDecoder.INSTANCE);
            }
            // how to indicate failure?
            return bts;
        }
    }

    /**
     * Retrieve a URL-encoded variable. If the variable was stored through URL encoding,
     * it is returned as is. Otherwise it is encoded on the fly and returned.
     * @param name the variable to retrieve.
     * @return the variable in encoded form
     * @deprecated update driver recorders so that they know about the importance of transforms
     */
    @Deprecated
    public byte[] getEncodedVariable(final String name) throws MissingVariableError 
    {
        final UserVariable var = findVariable(name);
        final Transform it = var.getAppliedTransform();
        if (it instanceof URLEncoder)
            return var.getCapturedValue();
        if (it != null && !(it instanceof URLDecoder)) {
            Debug.log.out("UserState.getEncodedVariable - unexpected transform used to "
                    + "store variable " + name + ": "  + it);
        }
        // Encodes on every call; the stored value itself is never changed.
        return URLEncoder.FORM_URL_ENCODER.toEncodedForm(var.getCapturedValue());
    }
    
    /**
     * Explicitly set a variable. This variable is not subject to a transformation, as it is
     * assumed that <code>value</code> is encoded as appropriate.
     * 
     */
    public void setVariable(final String name, final byte[] value)
    {
    	// The array is stored, not copied, and any earlier transform is dropped. A null value
    	// throws before listeners are told.
    	createVariable(name).setValue(value, null);
    	fireVariableChanged(name, value);
    }

    /**
     * Set the content of a URL-type variable.
     * @param name the variable name
     * @param value the URL-encoded value
     * @deprecated
     */
    @Deprecated
    public void setUrlSegment(final String name, byte[] value)
    {
        // try to decode value, at least so we can infer that it was previously encoded
    	final UserVariable var = createVariable(name);
    	Transform transform = null;
        try 
        {
            // On success the decoded bytes replace the argument, so both the variable and the
            // listeners get the decoded form.
            value = com.aldelix.util.URLDecoder.decode(value);
            transform = URLDecoder.INSTANCE;
        } 
        catch (final Exception ue) 
        {
            // not decodable: store the value as given, without a transform
        }
    	var.setValue(value, transform);
    	fireVariableChanged(name, value);
    }
    
    /**
     * Capture a variable from a byte array.
     * @param var_name
     * @param content
     * @param offset
     * @param length
     * @param decoder decoder describing variable
     * @see #captureVariable(String, CharBuffer, CharsetEncoder, ByteBuffer, IVariableDecoder)
     */
    public void captureVariable(final String var_name, final byte[] content, final int offset,
                                final int length, final IVariableDecoder decoder)
    {
        final byte[] captured = decoder.capture(content, offset, length);
        final UserVariable var = createVariable(var_name);
        // The transform found in the decoder chain tells the deprecated getters whether the value
        // is already URL-decoded or encoded.
        var.setValue(captured, findAutomaticTransform(decoder));
    	fireVariableChanged(var_name, captured);
    }
    
    /**
     * Search through decoders to determine whether a special encoding was used. This method allows
     * us to apply a special bypass for FORM URL encoding when we extracted a variable with a 
     * chained decoder
     * @param decoder the top-level variable decoder.
     * @return null, if no transform found
     */
    private static Transform findAutomaticTransform(IVariableDecoder decoder)
    {
        // Order: the decoder itself, then down the chained sub-decoders; a multi-stage decoder's
        // children are searched depth-first, in order, and the first hit wins. Any other decoder
        // ends the search.
        while (decoder != null)
        {
            if (decoder instanceof Transform)
            {
                return (Transform)decoder;
            }
            if (decoder instanceof IChainedDecoder)
            {
                decoder = ((IChainedDecoder)decoder).getSubDecoder();
            }
            else
            {
                if (decoder instanceof MultiStageBufferedVariableDecoder)
                {
                    MultiStageBufferedVariableDecoder mbd = (MultiStageBufferedVariableDecoder)decoder;
                    for (final IVariableDecoder child : mbd.getDecoders())
                    {
                        final Transform transform = findAutomaticTransform(child);
                        if (transform != null)
                            return transform;
                    }
                }
                decoder = null;
            }
        }
        return null;
    }
    
    /** 
     * Capture a character buffer into a user variable through a decoder.
     * @param var_name variable
     * @param content
     * @param encoder encoder to convert from String to byte[]
     * @param cache an optional scratch buffer for performing the encoding. The return 
     *  value of this method is the new value of the cache (may be null)
     * @param decoder decoder describing variable
     * @return the new value of the cache (may be null)
     */
    public ByteBuffer captureVariable(final String var_name, CharBuffer content, final CharsetEncoder encoder,
                                      ByteBuffer cache, final IVariableDecoder decoder)
    throws CharacterCodingException
    {
        final CharSequence decoded = decoder.toDecodedForm(content);
        if (decoded instanceof CharBuffer) {
            content = (CharBuffer)decoded;
        } else {
            // wrap the result and hope it is more efficient
            content = CharBuffer.wrap(decoded);
        }
        cache = encode(encoder, content, cache);
        // pull the byte value of the buffer, and create a new cache instance if
        // needed.
        byte[] value = null;
        // Empty output shares the common empty constant.
        if (!cache.hasRemaining()) {
            value = ByteArrayUtils.EMPTY_DATA;
        } else {
            // The backing array is taken over only when it holds exactly the encoded bytes. The
            // cache is then returned as null, so the caller cannot reuse an array the variable now
            // owns; otherwise the bytes are copied and the cache returned for reuse.
            if (cache.hasArray() && cache.arrayOffset() == 0 && cache.position() == 0) {
                value = cache.array();
                if (cache.limit() != value.length) {
                    // just so that we don't steal byte[] field
                    value = null;
                } else {
                    // we are absolutely going to steal this cache object
                    cache = null;
                }
            }
            if (value == null) {
                value = new byte[cache.remaining()];
                cache.get(value);
            }
        }
        final UserVariable var = createVariable(var_name);
        var.setValue(value, findAutomaticTransform(decoder));
    	fireVariableChanged(var_name, value);
        return cache;
    }
    
    private static ByteBuffer encode(final CharsetEncoder encoder, final CharBuffer content,
                                     ByteBuffer bb)
    throws CharacterCodingException
    {
        if (bb != null) {
            bb.clear();
        } else {
            // The average is truncated to an int before multiplying: 1.1 bytes per char over 10
            // chars gives 10 bytes, and below 1.0 it gives 0. adjustForResult always grows by at
            // least one byte.
            bb = ByteBuffer.allocate( (int)encoder.averageBytesPerChar() * content.remaining());
        }
        try
        {
            CoderResult cresult;
            do
            {
                // Underflow means all input was consumed; overflow grows the buffer and retries
                // from where encoding stopped.
                cresult = encoder.encode(content, bb, true);
                if (cresult.isUnderflow()) {
                    break;
                }
                bb = adjustForResult(bb, cresult, encoder, content);
            } while (true);
            do
            {
                // Flush may still emit trailing bytes and can overflow the same way.
                cresult = encoder.flush(bb);
                if (cresult.isUnderflow()) {
                    break;
                }
                bb = adjustForResult(bb, cresult, encoder, content);
            } while (true);
        }
        finally
        {
            // Reset in finally so the encoder passed in can encode again even after an exception.
            encoder.reset();
        }
        // After flip, position is 0 and limit equals the bytes written, which the array takeover
        // check in captureVariable depends on.
        bb.flip();
        return bb;
    }
    private static ByteBuffer adjustForResult(ByteBuffer bb, final CoderResult result, final CharsetEncoder encoder, final CharBuffer content)
    	throws CharacterCodingException
    {
        // Any result other than overflow here is malformed or unmappable input and is thrown as a
        // CharacterCodingException.
        if (!result.isOverflow()) {
            result.throwException();
        }
        bb.flip();
        // New capacity is the old capacity plus max(average * remaining, 1): capacity 10 with 4
        // chars left at 1 byte per char gives 14. The written bytes are copied over, and the new
        // buffer is left positioned after them.
        final ByteBuffer bigger = ByteBuffer.allocate(
        		bb.capacity() + Math.max( (int)encoder.averageBytesPerChar() * content.remaining(), 1));
        bigger.put(bb);
        bb = bigger;
        return bb;
    }
    
    /**
     * Get the parameter provider for the transaction capture
     * @return the parameter provider
     */
    public ParameterProvider getParameterProvider()
    {
        return _param_provider;
    }
    
    /**
     * Sets the parameter provider for the transaction capture
     * @param param_provider
     */
    public void setParameterProvider(final ParameterProvider param_provider)
    {
        _param_provider = param_provider;
    }
    
    /**
     * Sets the file content provider.
     * @param fcp
     */
    public void setFileContentProvider(final FileContentProvider fcp) {
    	_file_content_provider = fcp;
    }
    
    public FileContentProvider getFileContentProvider() {
    	return _file_content_provider;
    }
    
    /**
     * One name=value per line with no trailing newline; cleared variables print as [empty].
     */
    public String report() {
        final StringBuilder buf = new StringBuilder();
        for (final Iterator<Map.Entry<String,UserVariable>> i =
        		_variables.entrySet().iterator(); i.hasNext(); ) {
            final Map.Entry<String,UserVariable> entry = i.next();
            buf.append(entry.getKey()); buf.append('=');
            buf.append(entry.getValue());
            if (i.hasNext()) buf.append('\n');
        }
        return buf.toString();
    }
    
    public boolean isEmpty() {
    	// True when every entry is cleared, even if the map is not empty.
    	for (final Iterator<UserVariable> i = _variables.values().iterator(); i.hasNext(); ) {
    		if (!i.next().isCleared()) {
    			return false;
    		}
    	}
    	return true;
    }

    public Collection<String> getUserVariableNames() {
        // Live key set, including names whose variables are cleared.
        return _variables.keySet();
    }
    
    public CookieJar getCookieJar() {
    	return _cookies;
    }
    
    private ParameterProvider _param_provider = null;
    private FileContentProvider _file_content_provider = null;
    // Map of local variables
    private final Map<String, UserVariable> _variables;
    // Lazily allocated via getLastWhereSet() and getListeners()
    private transient volatile Map<String, String> _lastWhereSet;
    private transient volatile List<UserStateListener> _listeners;
    protected CookieJar _cookies = new CookieJar();

    public static final class UserVariable
    {
        UserVariable()
        {
        	// prevent class escaping
        }
        
        public void setValue(byte[] value, Transform transform)
        {
        	// Null is the cleared marker, so it is rejected here; use clear() instead. An empty
        	// array counts as set.
        	if (value == null)
        		throw new NullPointerException();
        	_captured_value = value;
        	_transform = transform;
        }
        
        public void clear()
        {
        	_captured_value = null;
        	_transform = null;
        }
        
        void copyFrom(final UserVariable uv)
        {
        	// Shares the array reference rather than copying it.
        	_captured_value = uv._captured_value;
        	_transform = uv._transform;
        }
        
        public boolean isCleared()
        {
        	return _captured_value == null;
        }
        
        public byte[] getCapturedValue()
        {
        	return _captured_value;
        }
        
        public Transform getAppliedTransform()
        {
        	return _transform;
        }
        
        @Override
		public String toString() {
        	if (_captured_value == null)
        		return "[empty]";
        	// Decoded with the platform default charset.
        	String str = new String(_captured_value);
        	if (_transform != null)
        		str = "[transform " + _transform + ']' + str;
        	return str;
        }
        
        private byte[] _captured_value;
        private Transform _transform;
    }
    
}
