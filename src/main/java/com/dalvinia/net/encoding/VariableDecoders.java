/*
 * Combines decoders a and b into one. A NullDecoder side is dropped, and a chained a has b folded
 * into its sub-decoder when the result stays multi-pass. A staged a gets b appended, and otherwise
 * both become a new two-stage decoder.
 */
package com.dalvinia.net.encoding;

import java.util.List;

public abstract class VariableDecoders {
	
	public static IVariableDecoder combineDecoders(IVariableDecoder a, IVariableDecoder b){
		if(a instanceof NullDecoder) return b;
		if(b instanceof NullDecoder) return a;
		if(a instanceof IChainedDecoder && b instanceof IMultiPassVariableDecoder){
			IChainedDecoder cd = (IChainedDecoder)a;
			IMultiPassVariableDecoder active = cd.getSubDecoder();
			final IVariableDecoder replacement_subdecoder = combineDecoders(active,b);
			if(replacement_subdecoder instanceof IMultiPassVariableDecoder)
				return cd.replaceSubDecoder((IMultiPassVariableDecoder)replacement_subdecoder);
		}
		if(a instanceof MultiStageBufferedVariableDecoder){
			List<IVariableDecoder> decoders = ((MultiStageBufferedVariableDecoder) a).getDecoders();
			// The array is one slot longer than the list, so toArray fills the leading slots and
			// leaves the last one for b.
			IVariableDecoder[] newdecoders = decoders.toArray(new IVariableDecoder[decoders.size() + 1]);
			newdecoders[newdecoders.length-1]=b;
			return new MultiStageBufferedVariableDecoder(newdecoders);
		}
		return new MultiStageBufferedVariableDecoder(a,b);
	}
}
