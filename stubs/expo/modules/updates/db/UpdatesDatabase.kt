// Stand-in for expo-updates' UpdatesDatabase (the updates database of Expo's host, not served):
// UpdatesDatabaseHolder only holds it and hands it to its callers.
package expo.modules.updates.db

open class UpdatesDatabase
