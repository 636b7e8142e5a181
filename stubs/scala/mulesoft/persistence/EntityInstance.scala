// Stand-in for the persistence library's EntityInstance (not served): the type of an entity whose
// primary key is of type K. EntityTable reads and writes its fields by reflection. K is
// contravariant so that callers generic in I can leave K to be inferred.
package mulesoft.persistence

trait EntityInstance[I <: EntityInstance[I, K], -K]
