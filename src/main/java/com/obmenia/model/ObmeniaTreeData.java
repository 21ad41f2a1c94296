/*
 * Generic tree node holding a key, a value and an ordered list of children. AddSubData links a
 * child by setting its parent key to this node's key, so a child records its parent by key, not by
 * reference.
 */
package com.obmenia.model;

import java.util.ArrayList;
import java.util.List;

public class ObmeniaTreeData<T1, T2> {

	private T1 _key;
	private T1 _parentKey;
	private T2 _value;

	/**
	 * Never null; getItems returns this same list, so children added through it directly skip the
	 * parent-key step.
	 */
	private List<ObmeniaTreeData<T1, T2>> _items = new ArrayList<ObmeniaTreeData<T1, T2>>();

	public ObmeniaTreeData(T1 key, T2 value) {
		_key = key;
		_value = value;
	}

	public T1 getParentKey() {
		return _parentKey;
	}
	
	public void SetParentKey(T1 pKey){
		_parentKey = pKey;
	}

	public T1 getKey() {
		return _key;
	}

	public T2 getValue() {
		return _value;
	}

	/**
	 * Not an override of Object.toString; it throws NullPointerException if the value is null.
	 */
	public String ToString() {
		return _value.toString();
	}

	public void AddSubData(ObmeniaTreeData<T1, T2> data) {
		data.SetParentKey(_key);
		_items.add(data);
	}

	public List<ObmeniaTreeData<T1, T2>> getItems() {
		return _items;
	}
}
