package com.lorrorio.code.lib.json;

import com.lorrorio.code.lib.base.LazyParams;

/**
 * @see LazyParams
 */
public interface LazyJsonRestQuest extends Jsonifiable, JsonSpawn, LazyParams {

	/**
	 * <p>
	 * A rest quest is complete because :
	 * <pre>
	 * all mandatory params are set.
	 * </pre>
	 * </p>
	 * @return
	 * true if all mandatory fields are set
	 */
	public boolean isCompleteRestQuest();
	
}
