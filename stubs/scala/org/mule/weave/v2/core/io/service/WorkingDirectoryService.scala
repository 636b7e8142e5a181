// Stand-in for the script engine's working-directory service type (the engine is the maker's and
// not served); the runner only names it when it looks services up.
package org.mule.weave.v2.core.io.service

trait WorkingDirectoryService
