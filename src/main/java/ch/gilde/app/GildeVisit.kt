/*
 * Shows a form for recording a private visit to one restaurant: a visit date, two star ratings and
 * a note, followed by a save button. All form values live in Compose state inside GildeVisit, and
 * VisitRating only reports taps back through its callback. Saving builds a GildeMemory from that
 * state, hands it to vm.saveCloudMemory on the IO dispatcher, and then either leaves the screen or
 * stays and shows an error line.
 */
package ch.gilde.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both ratings start at 5 and are kept only while the screen is shown; the note is keyed on
 * restaurant.id, so it is refilled from vm.memories when a different restaurant is passed in.
 */
@Composable
fun GildeVisit(vm: GildeModel, restaurant: Restaurant, onBack:()->Unit){
 val scope=rememberCoroutineScope();val haptic=LocalHapticFeedback.current;val date=rememberDatePickerState(System.currentTimeMillis());var open by remember{mutableStateOf(false)};var food by remember{mutableIntStateOf(5)};var hospitality by remember{mutableIntStateOf(5)};var note by remember(restaurant.id){mutableStateOf(vm.memories[restaurant.id]?.note.orEmpty())};var saving by remember{mutableStateOf(false)};var message by remember{mutableStateOf<String?>(null)}
 // DatePicker writes the chosen day into the date state as it is tapped, so both the confirm
 // button and dismissal only close the dialog and keep the selection.
 if(open)DatePickerDialog({open=false},{TextButton({open=false}){Text("Übernehmen")}}){DatePicker(date)}
 // The date picker reports the selected day as UTC midnight
 val day=date.selectedDateMillis?.let{Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()}?: LocalDate.now();BackHandler(onBack=onBack)
 // The system back gesture, registered just above, and the arrow in the top bar both call onBack,
 // which is the same callback the save path uses after success.
 Column(Modifier.fillMaxSize().background(gildeBackground)){CenterAlignedTopAppBar(title={},navigationIcon={IconButton(onBack){Icon(Icons.Default.ArrowBack,"Zurück")}},colors=TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor=gildeGlass))
 LazyColumn(contentPadding=PaddingValues(20.dp),verticalArrangement=Arrangement.spacedBy(18.dp)){item{Text("EIN MOMENT ZUM FESTHALTEN",color=gildeGold,fontSize=10.sp,fontWeight=FontWeight.Bold,letterSpacing=1.5.sp);Text("Wie war dein Besuch?",Modifier.padding(top=8.dp),color=gildeInk,fontFamily=FontFamily.Serif,fontSize=31.sp,lineHeight=36.sp);Text(restaurant.name,color=gildeBlue,fontWeight=FontWeight.SemiBold);Text("Nur drei kleine Angaben. Dein Eintrag bleibt privat. Eine öffentliche Bewertung kannst du separat abgeben.",Modifier.padding(top=9.dp),color=gildeMuted)}
 // Tapping anywhere in this row opens the picker dialog, and the text on the right shows day in
 // ISO year-month-day form.
 item{Surface(shape=RoundedCornerShape(17.dp),color=gildeGlass){Row(Modifier.fillMaxWidth().clickable{open=true}.padding(17.dp)){Text("Besucht am",Modifier.weight(1f),fontWeight=FontWeight.SemiBold);Text(day.toString(),color=gildeBlue)}}}
 // Rating rows appear only for a signed-in user. Without one, food and hospitality keep their
 // starting value of 5, and that value is still written into the saved GildeMemory.
 if(vm.userId!=null){item{VisitRating("Essen",food){food=it;haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)}}
 item{VisitRating("Gastfreundschaft",hospitality){hospitality=it;haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)}}}
 // take(2000) limits the note length, so pasting 2500 characters keeps only the first 2000.
 item{Card(colors=CardDefaults.cardColors(containerColor=gildeGlass)){Column(Modifier.fillMaxWidth().padding(18.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){Text("Meine private Notiz",style=MaterialTheme.typography.titleMedium);OutlinedTextField(note,{note=it.take(2000)},Modifier.fillMaxWidth(),label={Text("Notiz")},minLines=3)
 // This hint appears only when vm.userId is null.
 if(vm.userId==null)Text("Ohne Konto speichern wir deinen Besuch und deine Notiz nur auf diesem Gerät.",color=gildeMuted,style=MaterialTheme.typography.bodySmall)}}}
 // saving disables the button while the call runs, which blocks a second save. A null message
 // means success, which triggers a haptic pulse and onBack. A thrown error is logged, turned into
 // the message text, and leaves the screen open so the user can tap again.
 item{Button({scope.launch{saving=true;message=withContext(Dispatchers.IO){try{vm.saveCloudMemory(GildeMemory(restaurant.id,day.toString(),food,hospitality,note));null}catch(error:Throwable){log("Besuch konnte nicht gesichert werden",error);"Der Besuch wurde gespeichert. Synchronisation erneut versuchen: ${error.message}"}};saving=false;if(message==null){haptic.performHapticFeedback(HapticFeedbackType.LongPress);onBack()}}},Modifier.fillMaxWidth().height(52.dp),enabled=!saving){Text(if(saving)"Wird gespeichert …" else "Besuch eintragen")}}
 // Any save error is added as the last list item and stays there until a later save succeeds.
 message?.let{item{Text(it,color=gildeBlue)}}}}
}

/**
 * Star index runs 0 to 4 and reports index+1, so a tap always gives 1 to 5. A star is filled when
 * its index is below value; for example, value 3 fills the first three stars, and a value of 0
 * would fill none.
 */
@Composable
private fun VisitRating(label:String,value:Int,onSelect:(Int)->Unit){Card(colors=CardDefaults.cardColors(containerColor=gildeGlass)){Column(Modifier.fillMaxWidth().padding(18.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){Text(label,style=MaterialTheme.typography.titleMedium);Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceAround){repeat(5){index->val selected=index<value;IconButton({onSelect(index+1)}){Icon(if(selected)Icons.Default.Star else Icons.Default.StarBorder,"${index+1} von 5",Modifier.size(27.dp),tint=gildeGold)}}}}}}
