/*
 * Ranks resolved activities by recent use: each weight is rebuilt from the history records, then
 * the list is sorted in place. The package-name map is cleared and reused on every call.
 */
package com.stream.alquran;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Callback implementation for ranking resolved activities by usage history.
final class ResolveInfoSorter implements ListsCallback
{
	final ChooserHistoryModel owner;
	private final Map usageMap;
	
	private ResolveInfoSorter(ChooserHistoryModel model)
	{
		this.owner = model;
		this.usageMap = new HashMap();
	}
	
	ResolveInfoSorter(ChooserHistoryModel model, byte unused)
	{
		this(model);
	}
	
	@Override
	public final void onListsChanged(List activities, List records)
	{
		Map resolvedMap = this.usageMap;
		
		resolvedMap.clear();
		
		int numActivities = activities.size();
		int i = 0;
		while (i < numActivities)
		{
			ActivityResolution resolved = ((ActivityResolution)activities.get(i));
			
			resolved.weight = 0.0F;
			// Keyed by package name, so when two activities share a package only the later one
			// stays in the map, and the earlier keeps weight 0.
			resolvedMap.put(resolved.resolveInfo.activityInfo.packageName, resolved);
			
			i++;
		}
		
		// Newer records count more; each matched record lowers the weight of older ones.
		float weight = 1.0F;
		int j = records.size() - 1;
		// Walking from the newest record, matches add w, 0.95w, 0.9025w and so on; a record whose
		// package is not in the map adds nothing and leaves the factor unchanged.
		while (j >= 0)
		{
			ActivityWeight record = ((ActivityWeight)records.get(j));
			ActivityResolution resolved = ((ActivityResolution)resolvedMap.get(record.activity.getPackageName()));
			if (resolved != null)
			{
				resolved.weight += (weight * record.weight);
				
				weight *= 0.95F;
			}
			j--;
		}
		
		// The order comes from the natural ordering of ActivityResolution.
		Collections.sort(activities);
	}
}
