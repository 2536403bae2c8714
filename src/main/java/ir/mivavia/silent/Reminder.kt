/*
 * Immutable reminder record; omitting token draws a fresh random UUID per instance, and anchor
 * defaults to due.
 */
package ir.mivavia.silent

import java.util.UUID

data class Reminder(val id:String,val title:String,val due:Long,val repeat:String,val zone:String,val token:String=UUID.randomUUID().toString(),val status:String="scheduled",val anchor:Long=due,val weekdays:Set<Int> = emptySet(),val dates:List<Long> = emptyList(),val lockScreen:Boolean=true,val snoozedMinutes:Int=0)
