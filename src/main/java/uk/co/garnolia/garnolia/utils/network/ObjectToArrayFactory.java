/*
 * Gson factory that lets a declared List<T> read a JSON array of T, a single JSON object as a
 * one-element list, or null. Gson calls create for each type it meets; a null return makes Gson
 * fall back to its other adapters. Each element is read by Gson itself using the element class,
 * and writing outputs nothing.
 */
package uk.co.garnolia.garnolia.utils.network;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public class ObjectToArrayFactory  implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create (Gson gson, TypeToken<T> type) {
		try {
			// Matches the raw List type and java.lang.reflect.Array; the element type must be a
			// plain Class.
			if( type.getRawType() == List.class || type.getRawType() == Array.class)
			{
				// A raw List, or an element type like List<X>, fails one of these casts; the
				// exception is caught and null is returned.
				ParameterizedType pType  = (ParameterizedType) type.getType();
				Class  adapterclass = (Class) pType.getActualTypeArguments()[0];
				return new ObjectToArrayAdapter(gson, adapterclass);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private class ObjectToArrayAdapter<T> extends TypeAdapter<List<T>> {
		Gson gson;
		private Class<T> adapterclass;

		public ObjectToArrayAdapter(Gson gson, Class<T> adapterclass) {
			this.gson = gson;
			this.adapterclass = adapterclass;
		}
		
		@Override
		public void write (JsonWriter out, List<T> value) throws IOException {
			// writing is not supported, nothing is output
			return;
		}
		
		@Override
		public List<T> read(JsonReader in) throws IOException {
			List<T> results = new ArrayList<T>();
			
			// Any other token, such as a string or number, is left unread and an empty list is
			// returned.
			if(in.peek() == JsonToken.BEGIN_OBJECT) {
				parseObject(results, in, this.gson);
			} else if(in.peek() == JsonToken.BEGIN_ARRAY) {
				parseArray(results, in, this.gson);
			}else if(in.peek() == JsonToken.NULL){
				in.nextNull();
				return null;
			}			
			return results;
		}

		private void parseArray(List<T> objects, JsonReader reader, Gson gson) throws IOException {
			reader.beginArray();
			while (reader.hasNext()) {
				// Each array element is read separately with the element class.
				parseObject(objects, reader, gson);
			}
			reader.endArray();
		}

		private void parseObject(List<T> objects, JsonReader reader, Gson gson) throws IOException {
			T object = gson.fromJson(reader, adapterclass);
			objects.add(object);
		}
	}	
}
