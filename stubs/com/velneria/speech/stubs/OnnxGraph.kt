// Stand-in helper: builds the small ONNX graphs that stand in for the vendor's Nano models and
// voice encoder, with ONNX's own protobuf classes (IR 8, opset 17).
package com.velneria.speech.stubs

import ai.onnx.proto.OnnxMl.AttributeProto
import ai.onnx.proto.OnnxMl.GraphProto
import ai.onnx.proto.OnnxMl.ModelProto
import ai.onnx.proto.OnnxMl.NodeProto
import ai.onnx.proto.OnnxMl.OperatorSetIdProto
import ai.onnx.proto.OnnxMl.StringStringEntryProto
import ai.onnx.proto.OnnxMl.TensorProto
import ai.onnx.proto.OnnxMl.TensorShapeProto
import ai.onnx.proto.OnnxMl.TypeProto
import ai.onnx.proto.OnnxMl.ValueInfoProto
import com.google.protobuf.ByteString
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One graph. Weights go to the companion data file when one is named, as ONNX external data; the
 * small constants that shapes are read from stay inside the graph.
 */
class OnnxGraph(private val dataFile: String? = null) {
    private val graph = GraphProto.newBuilder().setName("stand-in")
    private val data = ByteArrayOutputStream()
    private var names = 0

    /** dims: a Long for a fixed size, a String for a named one. */
    fun input(name: String, type: Int, vararg dims: Any) = apply { graph.addInput(value(name, type, dims)) }

    fun output(name: String, type: Int, vararg dims: Any) = apply { graph.addOutput(value(name, type, dims)) }

    fun floats(vararg values: Float, dims: LongArray = longArrayOf(values.size.toLong()), weight: Boolean = false): String {
        val bytes = ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { bytes.putFloat(it) }
        return initializer(FLOAT, dims, bytes.array(), weight)
    }

    fun longs(vararg values: Long, dims: LongArray = longArrayOf(values.size.toLong())): String {
        val bytes = ByteBuffer.allocate(values.size * 8).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { bytes.putLong(it) }
        return initializer(INT64, dims, bytes.array(), false)
    }

    fun scalar(value: Long) = longs(value, dims = LongArray(0))

    fun scalar(value: Float) = floats(value, dims = LongArray(0))

    /** Adds a node and returns its output's name. */
    fun node(op: String, vararg inputs: String, output: String = "v${names++}", attributes: Map<String, Any> = emptyMap()): String {
        val node = NodeProto.newBuilder().setOpType(op).addAllInput(inputs.toList()).addOutput(output)
        attributes.forEach { (name, value) ->
            val attribute = AttributeProto.newBuilder().setName(name)
            when (value) {
                is Int -> attribute.setType(AttributeProto.AttributeType.INT).setI(value.toLong())
                is Long -> attribute.setType(AttributeProto.AttributeType.INT).setI(value)
                is Float -> attribute.setType(AttributeProto.AttributeType.FLOAT).setF(value)
                is LongArray -> attribute.setType(AttributeProto.AttributeType.INTS).addAllInts(value.toList())
                else -> error("Unsupported attribute $name")
            }
            node.addAttribute(attribute)
        }
        graph.addNode(node)
        return output
    }

    fun bytes(): ByteArray = ModelProto.newBuilder().setIrVersion(8).setProducerName("speech-stand-in")
        .addOpsetImport(OperatorSetIdProto.newBuilder().setDomain("").setVersion(17))
        .setGraph(graph).build().toByteArray()

    /** Writes the model and, beside it, its companion data file. */
    fun save(model: File) {
        model.parentFile.mkdirs()
        model.writeBytes(bytes())
        dataFile?.let { File(model.parentFile, it).writeBytes(data.toByteArray()) }
    }

    private fun initializer(type: Int, dims: LongArray, raw: ByteArray, weight: Boolean): String {
        val name = "w${names++}"
        val tensor = TensorProto.newBuilder().setName(name).setDataType(type).addAllDims(dims.toList())
        if (dataFile == null || !weight) {
            tensor.setRawData(ByteString.copyFrom(raw))
        } else {
            tensor.setDataLocation(TensorProto.DataLocation.EXTERNAL)
                .addExternalData(entry("location", dataFile))
                .addExternalData(entry("offset", data.size().toString()))
                .addExternalData(entry("length", raw.size.toString()))
            data.write(raw)
        }
        graph.addInitializer(tensor)
        return name
    }

    private fun entry(key: String, value: String) = StringStringEntryProto.newBuilder().setKey(key).setValue(value)

    private fun value(name: String, type: Int, dims: Array<out Any>): ValueInfoProto {
        val shape = TensorShapeProto.newBuilder()
        dims.forEach {
            val dim = TensorShapeProto.Dimension.newBuilder()
            if (it is String) dim.setDimParam(it) else dim.setDimValue((it as Number).toLong())
            shape.addDim(dim)
        }
        return ValueInfoProto.newBuilder().setName(name).setType(
            TypeProto.newBuilder().setTensorType(TypeProto.Tensor.newBuilder().setElemType(type).setShape(shape))
        ).build()
    }

    companion object {
        const val FLOAT = 1
        const val INT64 = 7
    }
}
