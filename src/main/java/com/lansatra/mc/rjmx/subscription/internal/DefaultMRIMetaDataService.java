/*
 * Serves MRI metadata for one connection by layering a shared file-backed store, fetched from the
 * plugin's service registry on each use, over a per-connection MBean-backed store. Reads prefer
 * the file store whenever it holds the key and otherwise fall back to the MBean store. Writes go
 * only to the file store, scoped by the connected server's GUID. Both stores report changes to one
 * observer, which re-publishes them to this service's own observers, and dispose detaches that
 * observer and releases both stores.
 */
package com.lansatra.mc.rjmx.subscription.internal;

import com.lansatra.mc.rjmx.IConnectionHandle;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.internal.IDisposableService;
import com.lansatra.mc.rjmx.services.ServiceException;
import com.lansatra.mc.rjmx.subscription.IMRIMetaData;
import com.lansatra.mc.rjmx.subscription.IMRIMetaDataService;
import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.MRIMetaDataToolkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.management.ObjectName;

/**
 * A metadata service for JMX by using the MBeanMRIMetaDataDB and FileMRIMetaDataDB as back ends.
 */
public final class DefaultMRIMetaDataService extends Observable implements IMRIMetaDataService,
		IDisposableService {

	/**
	 * Live view of a single MRI that keeps no values itself: each getter delegates to the
	 * enclosing service, so it reflects later changes in either store. Equality and hashing depend
	 * on the MRI alone.
	 */
	private class MRIMetaDataWrapper implements IMRIMetaData {

		private final MRI mri;

		private MRIMetaDataWrapper(MRI mri) {
			this.mri = mri;
		}

		@Override
		public MRI getMRI() {
			return mri;
		}

		@Override
		public Object getMetaData(String key) {
			return DefaultMRIMetaDataService.this.getMetaData(getMRI(), key);
		}

		@Override
		public void setMetaData(String key, Object value) {
			DefaultMRIMetaDataService.this.setMetaData(getMRI(), key, value);
		}

		@Override
		public String getDescription() {
			return (String) getMetaData("Description");
		}

		@Override
		public String getValueType() {
			return (String) getMetaData("AttributeType");
		}

		@Override
		public String getDisplayName() {
			return (String) getMetaData("DisplayName");
		}

		@Override
		public int getUpdateTime() {
			// UpdateTime is expected to be stored as an Integer; when absent the result is -1, and
			// a value of another type fails the cast with ClassCastException.
			Integer updateTime = (Integer) getMetaData("UpdateTime");
			if (updateTime != null) {
				return updateTime.intValue();
			}
			return -1;
		}

		@Override
		public String getUnitString() {
			return (String) getMetaData("UnitString");
		}

		@Override
		public boolean isFailSilently() {
			return MRIMetaDataToolkit.getBooleanValue(this, "FailSilently");
		}

		@Override
		public IMRIMetaData[] getCompositeChildren() {
			return DefaultMRIMetaDataService.this.getCompositeChildren(getMRI());
		}

		@Override
		public boolean equals(Object that) {
			if (that instanceof MRIMetaDataWrapper) {
				return getMRI().equals(((MRIMetaDataWrapper) that).getMRI());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return getMRI().hashCode();
		}

		@Override
		public String toString() {
			return new StringBuilder(getClass().getName()).append('[').append(
					getMRI()).append(",update time=").append(getUpdateTime()).append(']').toString();
		}

	}

	private final IConnectionHandle handle;

	private final MBeanMRIMetaDataDB mbeanDB;

	private final Observer metaDataObserver;

	public DefaultMRIMetaDataService(IConnectionHandle handle)
			throws ServiceException {
		this.handle = handle;
		// The observer has to exist before either store can register it; both stores share this
		// one instance so dispose can remove it from each.
		metaDataObserver = createMetaDataObserver();

		getFileDB().addObserver(metaDataObserver);

		mbeanDB = new MBeanMRIMetaDataDB(handle);
		mbeanDB.addObserver(metaDataObserver);
	}

	/* (non-Javadoc)
	 * @see com.lansatra.mc.rjmx.subscription.IMRIMetaDataService#getAvailableMRIsOnServer()
	 */
	@Override
	public Set<MRI> getAvailableMRIsOnServer() {
		// Copied into a new HashSet so callers, including getAvailableMRIs, can add to the result
		// without changing the store's collection.
		return new HashSet<MRI>(mbeanDB.getAvailableMRIs());
	}

	/* (non-Javadoc)
	 * @see com.lansatra.mc.rjmx.subscription.IMRIMetaDataService#getAvailableMRIs()
	 */
	@Override
	public Set<MRI> getAvailableMRIs() {
		Set<MRI> availableMRIs = getAvailableMRIsOnServer();
		// Adds MRIs known only from file metadata for this server; MRIs present in both stores
		// collapse into one set entry.
		availableMRIs.addAll(getFileDB().getAvailableMRIs(getGUID()));
		return availableMRIs;
	}

	/* (non-Javadoc)
	 * @see com.lansatra.mc.rjmx.subscription.IMRIMetaDataService#getAvailableMRIsOnServer(javax.management.ObjectName)
	 */
	@Override
	public Set<MRI> getAvailableMRIsOnServer(ObjectName mbeanName) {
		return new HashSet<MRI>(mbeanDB.getAvailableMRIs(mbeanName));
	}

	/* (non-Javadoc)
	 * @see com.lansatra.mc.rjmx.subscription.IMRIMetaDataService#getAvailableMRIs(javax.management.ObjectName)
	 */
	@Override
	public Set<MRI> getAvailableMRIs(ObjectName mbeanName) {
		Set<MRI> availableMRIs = getAvailableMRIsOnServer(mbeanName);
		availableMRIs.addAll(getFileDB().getAvailableMRIs(getGUID(), mbeanName));
		return availableMRIs;
	}

	/**
	 * Non update-safe wrapper!
	 * 
	 * @param mri
	 * @return
	 */
	@Override
	public IMRIMetaData getMetaData(MRI mri) {
		return new MRIMetaDataWrapper(mri);
	}

	/* (non-Javadoc)
	 * @see com.lansatra.mc.rjmx.subscription.IMRIMetaDataService#getMetaData(com.lansatra.mc.rjmx.subscription.MRI, java.lang.String)
	 */
	@Override
	public Object getMetaData(MRI mri, String dataKey) {
		// The file store wins for any key it holds, so a value stored through setMetaData hides
		// whatever the MBean store reports for that key.
		if (getFileDB().hasMetaData(getGUID(), mri, dataKey)) {
			return getFileDB().getMetaData(getGUID(), mri, dataKey);
		} else {
			return mbeanDB.getMetaData(mri, dataKey);
		}
	}

	/* (non-Javadoc)
	 * @see com.lansatra.mc.rjmx.subscription.IMRIMetaDataService#setMetaData(com.lansatra.mc.rjmx.subscription.MRI, java.lang.String, java.lang.Object)
	 */
	@Override
	public void setMetaData(MRI mri, String dataKey, Object data) {
		// Always put all data in file DB
		getFileDB().setMetaData(getGUID(), mri, dataKey, data);
	}

	/* (non-Javadoc)
	 * @see com.lansatra.mc.rjmx.subscription.IMRIMetaDataService#getMetaDataKeys(com.lansatra.mc.rjmx.subscription.MRI)
	 */
	@Override
	public Set<String> getMetaDataKeys(MRI mri) {
		// Union of the keys from both stores; a key present in both appears once.
		Set<String> keys = new HashSet<String>();
		keys.addAll(getFileDB().getMetaDataKeys(getGUID(), mri));
		keys.addAll(mbeanDB.getMetaDataKeys(mri));
		return keys;
	}

	@Override
	public void dispose() {
		// Each observer is removed before its store is disposed; the file store is shared, so only
		// this server's GUID is released there.
		mbeanDB.deleteObserver(metaDataObserver);
		mbeanDB.dispose();

		getFileDB().deleteObserver(metaDataObserver);
		getFileDB().dispose(getGUID());
	}

	private String getGUID() {
		// The GUID scopes every file-store read and write to the connected server.
		return handle.getServerDescriptor().getGUID();
	}

	private static FileMRIMetaDataDB getFileDB() {
		return RJMXPlugin.getDefault().getService(FileMRIMetaDataDB.class);
	}

	private Observer createMetaDataObserver() {
		return new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// Observable.notifyObservers does nothing unless the changed flag is set, so it is
				// set before the store's argument is forwarded.
				setChanged();
				notifyObservers(arg);
			}
		};
	}

	private IMRIMetaData[] getCompositeChildren(MRI mri) {
		List<IMRIMetaData> children = new ArrayList<IMRIMetaData>();
		// Only MRIs reported by the server under the same ObjectName are candidates; MRIs known
		// only from the file store are never returned as children.
		for (MRI availableMRI : getAvailableMRIsOnServer(mri.getObjectName())) {
			if (isChild(availableMRI, mri)) {
				children.add(new MRIMetaDataWrapper(availableMRI));
			}
		}
		return children.toArray(new IMRIMetaData[children.size()]);
	}

	/**
	 * Accepts only direct children of the same type. With delimiter D and parent path "a", the
	 * candidate "aDb" leaves "Db", where the only delimiter is at index 0, so it is a child.
	 * "aDbDc" has a second delimiter and is rejected. "ab" leaves "b", which does not start with
	 * D. A path equal to the parent leaves "", where indexOf is -1.
	 */
	private boolean isChild(MRI availableMRI, MRI mri) {
		if (availableMRI.getType() != mri.getType()) {
			return false;
		}
		String mriDataPath = mri.getDataPath();
		String availableMRIDataPath = availableMRI.getDataPath();
		if (availableMRIDataPath.startsWith(mriDataPath)) {
			String childDataPath = availableMRIDataPath.substring(mriDataPath.length());
			if (childDataPath.indexOf(AttributeToolkit.DELIMITER_STRING) == 0
					&& childDataPath.lastIndexOf(AttributeToolkit.DELIMITER_STRING) == 0) {
				return true;
			}
		}
		return false;
	}
}
