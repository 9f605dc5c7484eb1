/*
 * Holds the options for writing a string to the clipboard and publishes introspection data for
 * them. Two @Field properties are each registered with a type descriptor and a numeric index, and
 * a singleton accessor reads and writes them by that index. The descriptor is built once in the
 * accessor's init block, and getIntrospectionData hands that same object to every instance.
 */
package expo.modules.clipboard

import com.facebook.soloader.Manifest

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

import io.github.expo.pika.PEmptyArrays
import io.github.expo.pika.PIntrospectionData
import io.github.expo.pika.PIntrospectionProvider
import io.github.expo.pika.PProperty
import io.github.expo.pika.PPropertyAccessor
import io.github.expo.pika.PTypeDescriptorRegistry
import io.github.expo.pika.PVisibility

import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`

/**
 * Options for setting Clipboard string data
 */
class SetStringOptions : Record, PIntrospectionProvider {
  /**
   * Defaults to PLAIN when the caller sends no format.
   */
  @Field
  var inputFormat: StringFormat = StringFormat.PLAIN

  /**
   * Defaults to false, so content is treated as not sensitive unless asked.
   */
  @Field
  var isSensitive: Boolean = false

  override fun getIntrospectionData(): PIntrospectionData {
    return __Pika.`__pika$IntrospectionData`
  }

  // Property accessor used by introspection; index 0 is inputFormat, index 1 is isSensitive.
  object __Pika : PPropertyAccessor {
    @JvmField
    val `__pika$IntrospectionData`: PIntrospectionData

    /**
     * Runs once when __Pika is first used. The index given to each PProperty must match the
     * branches in the get and set methods below.
     */
    init {
      val inputFormatProperty = PProperty(
        "inputFormat",
        PVisibility.PUBLIC,
        arrayOf(Manifest(Field::class.java, emptyMap(), false)),
        PTypeDescriptorRegistry.getOrCreateConcrete(StringFormat::class.java, false, null),
        0,
        this
      )
      val isSensitiveProperty = PProperty(
        "isSensitive",
        PVisibility.PUBLIC,
        arrayOf(Manifest(Field::class.java, emptyMap(), false)),
        PTypeDescriptorRegistry.BOOLEAN,
        1,
        this
      )
      // The class-level OptimizedRecord annotation is recorded here along with both properties. No
      // functions are exposed.
      `__pika$IntrospectionData` = PIntrospectionData(
        SetStringOptions::class.java,
        arrayOf(Manifest(OptimizedRecord::class.java, emptyMap(), false)),
        arrayOf(inputFormatProperty, isSensitiveProperty),
        PEmptyArrays.EMPTY_FUNCTIONS
      )
    }

    /**
     * Casts the instance without checking. An unknown index is passed to m as text, and then null
     * is returned.
     */
    override fun `__pika$PropertyGet`(instance: Any?, index: Int): Any? {
      return when (index) {
        0 -> (instance as SetStringOptions).inputFormat
        1 -> (instance as SetStringOptions).isSensitive
        else -> {
          `_UtilJvmKt$$ExternalSyntheticLambda0`.m(index.toString())
          null
        }
      }
    }

    override fun `__pika$PropertySet`(instance: Any?, index: Int, value: Any?) {
      when (index) {
        // Values are cast to the field's type, so a value of the wrong type throws
        // ClassCastException and the field keeps its old value.
        0 -> (instance as SetStringOptions).inputFormat = value as StringFormat
        1 -> (instance as SetStringOptions).isSensitive = value as Boolean
        else -> `_UtilJvmKt$$ExternalSyntheticLambda0`.m(index.toString())
      }
    }
  }
}
