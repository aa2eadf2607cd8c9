/*
 * Counts how many blocks use each name, per block type, and tells listeners whenever the set of
 * names for a type changes. Function and button blocks are tracked by id in entries so they can be
 * removed or renamed later, while variables are counted by name only. Each type has its own
 * name-to-count map in countsByType, and a name stays in its map only while its count is above
 * zero. One shared instance is reached through getInstance.
 */
package com.galvoto.kiddocode.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registry class tracking usage counts of function, button and variable
 * block names. Meant to be used as singleton
 */
public class BlockRegistry
{
	private static BlockRegistry instance;
	private Set<RegistryListener> listeners = new HashSet<>();
	/**
	 * Maps a block id to its type and current name, so removeEntry and renameEntry can find which
	 * count to change.
	 */
	private Map<String, RegistryEntry> entries = new HashMap<>();
	private Map<String, Integer> functionCounts = new HashMap<>();
	private Map<String, Integer> buttonCounts = new HashMap<>();
	private	Map<String, Integer> variableCounts = new HashMap<>();
	/**
	 * Keys are the three type strings set in the constructor; any other type has no map and is
	 * ignored by the count methods.
	 */
	private Map<String, Map<String, Integer>> countsByType = new HashMap<>();

	public static synchronized BlockRegistry getInstance()
	{
		if (instance == null)
			instance = new BlockRegistry();
		return instance;
	}

	private BlockRegistry()
	{
		countsByType.put("blockTypeFunction", functionCounts);
		countsByType.put("blockTypeButton", buttonCounts);
		countsByType.put("blockTypeVariable", variableCounts);
	}

	public interface RegistryListener
	{
		public void onNamesChanged(String type, Set<String> names);
		public void onCountChanged(int count);
	}

	private class RegistryEntry
	{
		String type;
		String name;

		RegistryEntry(String type, String name)
		{
			this.type = type;
			this.name = name;
		}
	}

	private void incrementCount(String type, String name)
	{
		Map<String, Integer> counts = getCounts(type);
		if (counts != null)
		{
			Integer count = counts.get(name);
			// A missing name starts at 1; an existing count of 2 becomes 3.
			count = (count != null)? ++count: 1;
			counts.put(name, count);
			notifyNamesChanged(type);
		}
	}

	private void decrementCount(String type, String name)
	{
		Map<String, Integer> counts = getCounts(type);
		if (counts != null)
		{
			Integer count = counts.get(name);
			if (count != null)
			{
				// A count of 1 drops to 0 and the name is removed, so listeners no longer see it;
				// a count of 3 becomes 2.
				count = (--count).intValue();
				if (count == 0)
					counts.remove(name);
				else
					counts.put(name, count);
				notifyNamesChanged(type);
			}
		}
	}

	private void moveCount(String type, String oldName, String newName)
	{
		Map<String, Integer> counts = getCounts(type);
		if (counts != null)
		{
			Integer count = counts.get(oldName);
			if (count != null)
			{
				// Example: oldName at 1 and newName absent leave oldName removed and newName at 1,
				// and the single notification from incrementCount reports both changes. Nothing
				// moves if oldName has no count.
				count = count - 1;
				if (count == 0)
					counts.remove(oldName);
				else
					counts.put(oldName, count);
				incrementCount(type, newName);
			}
		}
	}

	private Map<String, Integer> getCounts(String type)
	{
		return countsByType.get(type);
	}

	private void notifyNamesChanged(String type)
	{
		Map<String, Integer> counts = getCounts(type);
		Set<String> names;
		
		if (counts != null)
		{
			// Listeners get the map's live key set view, which changes with later counts.
			names = counts.keySet();
			for (RegistryListener l : listeners)
				l.onNamesChanged(type, names);
		}
	}

	public void notifyCountChanged(int count)
	{
		for (RegistryListener l : listeners)
			l.onCountChanged(count);
	}

	public void addListener(RegistryListener l)
	{
		listeners.add(l);
	}

	public void removeListener(RegistryListener l)
	{
		listeners.remove(l);
	}

	public void clear2()
	{
		for (String type : countsByType.keySet())
		{
			countsByType.get(type).clear();
			notifyNamesChanged(type);
		}
	}

	public void addEntry(String id, String type, String text)
	{
		if (type.equals("blockTypeFunction") || type.equals("blockTypeButton"))
		{
			entries.put(id, new RegistryEntry(type, text));
			incrementCount(type, text);
		}
	}

	public void removeEntry(String id)
	{
		RegistryEntry entry = entries.get(id);
		if (entry != null)
		{
			entries.remove(id);
			decrementCount(entry.type, entry.name);
		}
	}

	public void renameEntry(String id, String oldName, String newName)
	{
		RegistryEntry entry = entries.get(id);
		if (entry != null)
		{
			String type = entry.type;
			entries.put(id, new RegistryEntry(type, newName));
			moveCount(type, oldName, newName);
		}
	}

	public void renameVariable(String oldName, String newName)
	{
		moveCount("blockTypeVariable", oldName, newName);
	}

	public void addVariable(String name)
	{
		incrementCount("blockTypeVariable", name);
	}

	public void refreshNames(String type)
	{
		notifyNamesChanged(type);
	}
}
