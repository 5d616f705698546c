package com.lansatra.mc.rjmx.services.flr;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Represents the Flight Recorder service for a JVM.
 */
public interface IFlightRecorderService {
	/**
	 * Every operation reports failure only through the checked FlightRecorderException.
	 */
	List<IRecordingDescriptor> getAvailableRecordings() throws FlightRecorderException;

	IRecordingDescriptor getUpdatedRecordingDescripton(IRecordingDescriptor descriptor)
			throws FlightRecorderException;

	/**
	 * Starts a new flight recording with the given options and event type settings.
	 */
	IRecordingDescriptor start(Map<String, ?> options, IEventSettingsHolder eventTypeSettings)
			throws FlightRecorderException;

	void stop(IRecordingDescriptor descriptor) throws FlightRecorderException;

	void close(IRecordingDescriptor descriptor) throws FlightRecorderException;

	Map<String, IOptionDescriptor> getAvailableRecordingOptions() throws FlightRecorderException;

	/**
	 * Get the recording options for the given recording.
	 * @param recording the recording to get options for.
	 * @return the Map of options for the given recording.
	 * @throws FlightRecorderException if options could not be retrieved.
	 */
	Map<String, IConvertibleValue<?>> getRecordingOptions(IRecordingDescriptor recording)
			throws FlightRecorderException;

	Collection<EventTypeMetadata> getAvailableEventTypes() throws FlightRecorderException;

	/**
	 * Keyed by EventTypeID, unlike getAvailableEventTypes, which returns an unkeyed collection.
	 */
	Map<EventTypeID, IEventTypeInfo> getEventTypeInfoMapByID() throws FlightRecorderException;

	/**
	 * Not tied to one recording, unlike getEventSettings, which takes a descriptor.
	 */
	IEventSettingsHolder getCurrentEventTypeSettings() throws FlightRecorderException;

	IEventSettingsHolder getEventSettings(IRecordingDescriptor descriptor)
			throws FlightRecorderException;

	InputStream openStream(IRecordingDescriptor descriptor, boolean close)
			throws FlightRecorderException;

	/**
	 * Overload limiting the stream to the span between startTime and endTime.
	 */
	InputStream openStream(IRecordingDescriptor descriptor, Date startTime, Date endTime,
			boolean close) throws FlightRecorderException;

	/**
	 * Overload reading from startPosition onward; all three overloads take the same close flag.
	 */
	InputStream openStream(IRecordingDescriptor descriptor, long startPosition, boolean close)
			throws FlightRecorderException;

	List<String> getServerTemplates() throws FlightRecorderException;

	/**
	 * Write counterpart of getEventSettings for an existing recording.
	 */
	void updateEventSettings(IRecordingDescriptor recording, IEventSettingsHolder eventTypeSettings)
			throws FlightRecorderException;

	/**
	 * Update recording options for a specified recording.
	 * @param recording the recording descriptor to update.
	 * @param options the new options to set.
	 * @throws FlightRecorderException if updating options fails.
	 */
	void updateRecordingOptions(IRecordingDescriptor recording, Map<String, ?> options)
			throws FlightRecorderException;
}
