package com.naver.kaleido;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to handle SQLite database query.
 */
class QueryMap {

	private Map<String, String> queryMap = new HashMap<String, String>();
	private List<String> queries = new ArrayList<String>();

	public QueryMap() {
	}

	/**
	 * @return return with the key
	 */
	public String get(String aKey) {
		// Throws instead of returning null so an unknown key fails at lookup.
		String ret = queryMap.get(aKey);
		if (ret == null) {
			throw new KaleidoRuntimeException("No query exists");
		}
		return ret;
	}

	/**
	 * @see String#format(String,Object...) for format contract
	 * 
	 * @param aKey
	 * @param aArgs
	 * @return the formatted query
	 */
	public String get(String aKey, Object... aArgs) {
		return String.format(get(aKey), aArgs);
	}

	/**
	 * @return all of queries as list
	 */
	public List<String> getAllQueries() {
		return queries;
	}

	/**
	 * adds the query into query map
	 * 
	 * @param key the query key
	 * @param query the query string
	 */
	public void addQuery(String key, String query) {
		// Blank queries are ignored entirely; a null key adds the query to the ordered list only,
		// and a repeated key overwrites the map entry but both copies stay in the list.
		if (query == null || query.trim().isEmpty()) {
			return;
		}
		// add the query into query list
		queries.add(query);
		// put the query into query map by key if key is not null
		if (key != null) {
			queryMap.put(key, query);
		}
	}

	public void clear() {
		queries.clear();
		queryMap.clear();
	}
}
